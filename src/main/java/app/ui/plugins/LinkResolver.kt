package app.ui.plugins

/**
 * Where a link in a run's history points: "flow:", "pipeline:" or "chain:" and an id, optionally
 * after the workspace it belongs to ("<workspace>/pipeline:<id>").
 */
object LinkResolver {
    /** The ref [target] opens in workspace [workspaceId]; null for another workspace's link or an unknown kind. */
    fun resolve(target: String, workspaceId: String): String? {
        val kind = target.substringBefore(':')
        val ref = if ('/' in kind) {
            if (kind.substringBefore('/') != workspaceId) return null
            target.substringAfter('/')
        } else {
            target
        }
        return ref.takeIf { SourceRefCodecKt.parseRef(it) != null }
    }
}

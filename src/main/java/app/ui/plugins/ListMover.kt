package app.ui.plugins

/**
 * `list` with `item` moved to `position`, where `position` is a boundary slot
 * with `list.size` meaning "after the last item".
 */
fun moveItem(
    list: List<String>,
    item: String,
    position: Int,
): List<String> {
    val from = list.indexOf(item)
    if (from < 0) return list
    val result = list.toMutableList()
    result.removeAt(from)
    // Removal shifts later slots down one, so moving a in [a,b,c] to 3 gives slot 2.
    val slot = if (position > from) position - 1 else position
    result.add(slot.coerceIn(0, result.size), item)
    return result
}

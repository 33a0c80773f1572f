package app.ui.plugins

/**
 * Orders dotted versions part by part as numbers ("1.10.0" above "1.9.2"); a missing part counts
 * as 0 and any text after a part's digits is ignored.
 */
fun compareVersions(a: String, b: String): Int {
    val left = a.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    val right = b.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(left.size, right.size)) {
        val order = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
        if (order != 0) return order
    }
    return 0
}

/*
 * Maps an index to transform(items[index]), the same way IndexedItemMapper does.
 */
package app.ui.plugins

private class IndexedItemMapperAlt(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}

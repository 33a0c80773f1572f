/*
 * Applies transform to the item at the given index of items.
 */
package app.ui.plugins

private class IndexedItemMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}

/*
 * Holds an item's unsigned id, float weight and enabled flag.
 */
package app.ui.plugins

private class SizedItem(
    val id: ULong,
    val weight: Float,
    val enabled: Boolean,
)

package app.ui.plugins

/**
 * Holds a value; [savedValue] is the last changed value that was set with `preview = true`.
 */
class SavedValueHolder<T>(
    private var value: T?,
) {
    /**
     * Stays null until the first changed value is set with preview true.
     */
    var savedValue: T? = null
        private set

    fun setValue(value: T?, preview: Boolean) {
        // An equal value is ignored entirely, so savedValue is not updated even when preview is
        // true.
        if (value == this.value) return
        this.value = value
        if (preview) {
            this.savedValue = value
        }
    }
}

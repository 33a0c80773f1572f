package app.ui.plugins;

/**
 * Mutable holder for a single value.
 */
final class ValueHolder<T> {
    /**
     * Null until the first setValue call; null may also be stored later.
     */
    private T value;

    public ValueHolder() {
    }

    public final T getValue() {
        return this.value;
    }

    public final void setValue(T value) {
        this.value = value;
    }
}

package app.ui.plugins

/** Earlier values of an edited thing, newest last, for stepping back through them. */
class UndoStack<T>

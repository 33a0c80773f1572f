package ge.devtool.app.ui.chrome

/** The colour family of a [Pill]. */
enum class PillTone { Neutral, Detail, Indigo, Pass, Warn, Fail }

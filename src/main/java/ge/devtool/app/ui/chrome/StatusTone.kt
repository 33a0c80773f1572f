package ge.devtool.app.ui.chrome

/** What a [StatusDot] reports. */
enum class StatusTone { Pass, Fail, Running, Off }

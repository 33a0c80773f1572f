package app.ui.plugins

/** Makes a device serial safe to paste into a shell command. */
object SerialSanitizer {
    /** Keeps the letters, digits and `.` `_` `:` `-` a serial is made of; drops everything else. */
    fun sanitize(serial: String): String =
        serial.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._:-" }
}

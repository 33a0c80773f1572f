/*
 * Turns a flow file's text into an `AnnotatedString` line by line. A line whose first non-blank
 * character is `#` is styled whole as a comment. Otherwise a leading command word directly
 * followed by `:` is styled as a keyword, and quoted strings in the rest are styled as strings.
 * Newlines go back only between lines, so the plain text equals the input.
 */
package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import ge.devtool.app.ui.chrome.ConductorChromeTokens

/** Colours a flow file's (`.ds`) text: comments, commands and quoted strings. */
object ParsedText {
    /**
     * Group 1 keeps leading blanks and an optional `-`, so in `  - launch:` only `launch` is
     * coloured. The word must start with a letter and touch the colon.
     */
    private val command = Regex("^(\\s*-?\\s*)([A-Za-z][\\w]*)(:)")
    /**
     * Single- or double-quoted runs with no escapes; an unclosed quote stays plain.
     */
    private val quoted = Regex("\"[^\"]*\"|'[^']*'")

    @Composable
    fun annotate(text: String): AnnotatedString {
        val comment = SpanStyle(color = ConductorChromeTokens.textFaint)
        val keyword = SpanStyle(color = ConductorChromeTokens.indigo)
        val string = SpanStyle(color = ConductorChromeTokens.pass)
        val lines = text.split('\n')
        return buildAnnotatedString {
            lines.forEachIndexed { index, line ->
                if (line.trimStart().startsWith("#")) {
                    withStyle(comment) { append(line) }
                } else {
                    // The command word before the first ':' is coloured, then quoted strings.
                    val head = command.find(line)
                    val rest = if (head != null) {
                        append(head.groupValues[1])
                        withStyle(keyword) { append(head.groupValues[2]) }
                        append(head.groupValues[3])
                        line.substring(head.range.last + 1)
                    } else {
                        line
                    }
                    // `at` marks the end of the last match so the text between matches is copied
                    // unstyled.
                    var at = 0
                    quoted.findAll(rest).forEach { match ->
                        append(rest.substring(at, match.range.first))
                        withStyle(string) { append(match.value) }
                        at = match.range.last + 1
                    }
                    append(rest.substring(at))
                }
                if (index < lines.lastIndex) append('\n')
            }
        }
    }
}

package app.ui.plugins

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** Styles the text of the file [name]; null leaves it plain. */
fun interface TextAnnotator {
    @Composable
    fun annotate(name: String, text: String): AnnotatedString?
}

/*
 * Shows a flow file's text in an editable field and draws the caller's styling with glossary
 * matches underlined on top of it. A caret resting on a match opens a popup with that word's label
 * and value. The caller's [text] is the source of truth. The remembered field value only keeps the
 * caret and selection between frames. Changes go back through [onValueChange] only when the text
 * itself differs.
 */
package app.ui.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.uiId

/**
 * A flow file's ([name]) text, styled by the dictionary screen's annotator with the glossary's
 * words underlined; with the caret on a glossary word a popup shows its label and value.
 */
@Composable
fun FlowTextField(name: String, text: String, onValueChange: (String) -> Unit, modifier: Modifier, enabled: Boolean, textStyle: TextStyle) {
    val words = LocalStyles.wordInfoLocal().current
    val labels = LocalStyles.panelStateLocal().current?.texts.orEmpty()
    // Remembered with no key, so it is set from [text] on first composition only; later outside
    // changes reach it through the copy below.
    var edited by remember { mutableStateOf(TextFieldValue(text)) }
    // A text set from outside (another flow, a revert) keeps the caret where it can.
    val field = if (edited.text == text) edited else edited.copy(text = text)
    // With no cache in the composition, or a null result, the text starts unstyled.
    val styled = LocalLambdaCache.local().current?.annotate(name, text) ?: AnnotatedString(text)
    // A null pattern gives no matches, so there are no underlines and no popup. Matches are found
    // in the caller's [text], not in the field being typed.
    val matches = words.pattern?.findAll(text)?.toList().orEmpty()
    val shown = AnnotatedString.Builder(styled).apply {
        // Regex ranges end inclusively and addStyle's end is exclusive, so a match at 2..4 is
        // styled from 2 until 5.
        matches.forEach { addStyle(SpanStyle(color = ConductorChromeTokens.indigo, textDecoration = TextDecoration.Underline), it.range.first, it.range.last + 1) }
    }.toAnnotatedString()
    // Only a collapsed caret counts, and offsets up to one past the match do too. A match at 4..7
    // catches carets 4 through 8, so a caret just after the word still shows it. A range selection
    // shows nothing, and the first matching word wins.
    val word = matches.firstOrNull { field.selection.collapsed && field.selection.start in it.range.first..it.range.last + 1 }?.value
    Box(modifier) {
        // The field value is always kept so caret moves survive, but caret-only moves don't report
        // an edit.
        BasicTextField(
            field,
            { value -> edited = value; if (value.text != text) onValueChange(value.text) },
            Modifier.fillMaxSize().uiId("editor.text"),
            enabled = enabled,
            textStyle = textStyle,
            // A frame whose text is ahead of the styling shows it plain.
            visualTransformation = { TransformedText(if (it.text == shown.text) shown else it, OffsetMapping.Identity) },
            cursorBrush = SolidColor(ConductorChromeTokens.indigo),
        )
        if (word != null) {
            // The popup is placed at the Box's top end, over the field's corner.
            Popup(Alignment.TopEnd) {
                Column(Modifier.widthIn(max = 280.dp).background(ConductorChromeTokens.bg2).padding(8.dp).uiId("editor.glossary")) {
                    // A word missing from the labels, or any word when there is no panel state,
                    // shows itself as its label.
                    Text(labels[word] ?: word, color = ConductorChromeTokens.text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    // A word with no value shows an empty line.
                    Text(words.values[word].orEmpty(), color = ConductorChromeTokens.textDim, fontSize = 12.sp)
                }
            }
        }
    }
}

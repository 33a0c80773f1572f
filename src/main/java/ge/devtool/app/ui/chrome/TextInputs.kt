/*
 * Builds single-line text fields and a search look-alike in the chrome's style. TextInput keeps
 * its own text state and syncs it with the caller both ways: one effect pushes each new value into
 * the field, and another watches the field's text and reports each change that differs from the
 * caller's value. The decorator places an optional icon and prefix before the text, a placeholder
 * behind it while it is empty, and an optional hint after it. SearchInput is TextInput with a
 * search icon. SearchField only looks like a field and acts as a button.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts

/**
 * A one-line text field showing [value]; each edit goes to [onValueChange] after
 * [inputTransformation] (when given) has shaped it. [placeholder] shows while it is empty.
 */
@Composable
fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: IconDef? = null,
    mono: Boolean = false,
    prefix: String? = null,
    enabled: Boolean = true,
    inputTransformation: InputTransformation? = null,
    hint: (@Composable () -> Unit)? = null,
) {
    // Seeded once from value; later values arrive through the first effect, not through this call.
    val state = rememberTextFieldState(value)
    // The collector below runs for the life of the state, so it reads the value and the callback
    // through these holders to always see the latest ones.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // A new value from the caller replaces the text; an edit is reported once it differs from it.
    LaunchedEffect(value) {
        // The text is set only when it differs, so a caller that echoes back what was just typed
        // does not move the cursor to the end.
        if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value)
    }
    LaunchedEffect(state) {
        snapshotFlow { state.text.toString() }.collect { if (it != currentValue) currentOnValueChange(it) }
    }
    // A null family leaves the default font family of the text style in place.
    val family = if (mono) AppFonts.mono else null
    val textColor = ConductorChromeTokens.text
    val shape = RoundedCornerShape(8.dp)
    // alpha dims the whole field, frame included, to 0.55 when disabled. The clip comes before the
    // background so the fill keeps the 8dp corners.
    BasicTextField(
        state = state,
        modifier = modifier
            .height(32.dp)
            .alpha(if (enabled) 1f else 0.55f)
            .clip(shape)
            .background(ConductorChromeTokens.bg2)
            .border(1.dp, ConductorChromeTokens.border, shape),
        enabled = enabled,
        inputTransformation = inputTransformation,
        textStyle = TextStyle(color = textColor, fontSize = 12.5.sp, fontFamily = family),
        lineLimits = TextFieldLineLimits.SingleLine,
        cursorBrush = SolidColor(textColor),
        decorator = { inner ->
            Row(
                Modifier.padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The icon and the prefix keep their natural width; the weighted box after them
                // takes what is left.
                if (leadingIcon != null) Icon(leadingIcon, size = 12.dp, tint = ConductorChromeTokens.textMuted)
                if (prefix != null) Text(prefix, color = ConductorChromeTokens.textMuted, fontSize = 12.5.sp, fontFamily = family)
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shares the box with the inner field and is drawn beneath it,
                    // so the cursor shows over the placeholder text.
                    if (state.text.isEmpty()) {
                        Text(placeholder, color = ConductorChromeTokens.textFaint, fontSize = 12.5.sp, fontFamily = family, maxLines = 1)
                    }
                    // The decorator must call inner for the editable text to appear at all.
                    inner()
                }
                // The hint sits at the far end, after the weighted box.
                hint?.invoke()
            }
        },
    )
}

/** A [TextInput] with a search glyph. */
@Composable
fun SearchInput(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "") {
    // Arguments are passed by position as far as placeholder, so this order must match the
    // parameters of TextInput.
    TextInput(value, onValueChange, modifier, placeholder, leadingIcon = ConductorIcons.search)
}

/** A field-shaped button that opens a search; shows [placeholder] and a [trailing] key hint. */
@Composable
fun SearchField(placeholder: String, onClick: () -> Unit, modifier: Modifier = Modifier, trailing: String? = null) {
    // Holds no text state: the whole pill is one button that calls onClick.
    Row(
        modifier
            .height(32.dp)
            .pillControl()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(ConductorIcons.search, size = 12.dp, tint = ConductorChromeTokens.textMuted)
        // The weight pushes the key hint to the far end; the placeholder is cut to one line.
        Text(placeholder, Modifier.weight(1f), color = ConductorChromeTokens.textFaint, fontSize = 12.5.sp, maxLines = 1)
        if (trailing != null) KeyHint(trailing)
    }
}

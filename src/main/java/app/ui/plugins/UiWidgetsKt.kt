/*
 * Reusable Compose pieces for settings-style pages: a page header, section captions, a monospace
 * pill value, a search box, a placeholder notice, label/content detail rows, a row with a link
 * button, and a byte-size formatter. The header, caption and detail rows all use 28dp horizontal
 * padding, so their text edges line up when stacked in one column. UrlSection places a DetailRow
 * whose content slot holds the private link button. It reads the URI handler from composition and
 * hands it down, so the button can open the link on click.
 */
@file:JvmName("SettingsRows")

package app.ui.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.AppFonts
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.TextInput
import ge.devtool.app.ui.chrome.actionButtonHeight
import ge.devtool.app.ui.chrome.pillControl

@Composable
fun PageHeader(title: String, subtitle: String) {
  Column(modifier = Modifier.padding(start = 28.dp, top = 22.dp, end = 28.dp, bottom = 12.dp)) {
    Text(
      title,
      color = ConductorChromeTokens.text,
      fontSize = 20.sp,
      fontWeight = FontWeight.SemiBold,
      letterSpacing = (-0.2).sp
    )
    Text(
      subtitle,
      modifier = Modifier.padding(top = 2.dp),
      color = ConductorChromeTokens.textDim,
      fontSize = 13.sp
    )
  }
}

@Composable
fun CaptionLabel(label: String) {
  Text(
    label,
    modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 8.dp),
    color = ConductorChromeTokens.textDim,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1
  )
}

/** A single-line mono value inside a pill-shaped control. */
@Composable
fun MonoLabel(text: String, modifier: Modifier = Modifier) {
  // The caller's modifier comes first, then the shared button height so the label matches action
  // buttons. The padding comes after pillControl, so the text is inset inside the pill shape.
  Box(
    modifier = modifier.height(actionButtonHeight).pillControl().padding(horizontal = 14.dp),
    contentAlignment = Alignment.CenterStart
  ) {
    Text(
      text,
      color = ConductorChromeTokens.text,
      fontSize = 11.5.sp,
      fontFamily = AppFonts.mono,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
  ) {
  // The arguments are passed by position, so their order must match TextInput's own parameter
  // order.
  TextInput(value, onValueChange, modifier, placeholder, leadingIcon = ConductorIcons.search)
}

@Composable
fun PlaceholderNotice(label: String) {
  // fillMaxSize makes the notice centre itself in whatever space its parent leaves.
  Box(modifier = Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
    Column(
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(
        label,
        color = ConductorChromeTokens.textDim,
        fontSize = 14.sp
      )
      Text(
        "Out of scope for this study — design pattern matches Appearance.",
        color = ConductorChromeTokens.textFaint,
        fontSize = 12.sp
      )
    }
  }
}

@Composable
fun DetailRow(
  label: String,
  value: String? = null,
  pill: String? = null,
  content: @Composable () -> Unit
) {
  // Each row draws its divider above itself, so a stack of rows gets a line between rows, plus one
  // above the first row.
  HDivider()
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(24.dp),
    verticalAlignment = Alignment.Top
  ) {
    // The label column has a fixed width of 260dp. The content Box's weight(1f) takes the rest of
    // the row after the 24dp gap, so values line up across rows.
    Column(modifier = Modifier.width(260.dp)) {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        Text(
          label,
          color = ConductorChromeTokens.text,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold
        )
        if (pill != null) Pill(pill, PillTone.Detail)
      }
      // When value is null, both the text and its 3dp spacer are left out, and the label stands
      // alone.
      if (value != null) {
        Spacer(Modifier.height(3.dp))
        Text(
          value,
          color = ConductorChromeTokens.textMuted,
          fontSize = 12.sp,
          lineHeight = 17.sp
        )
      }
    }
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
  }
}

/** Right-aligned ghost button that opens [url] with the given [handler]. */
@Composable
private fun UrlActionButton(label: String, handler: UriHandler, url: String) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.End,
    verticalAlignment = Alignment.Top
  ) {
    GhostActionButton(label, onClick = { handler.openUri(url) })
  }
}

/** A [DetailRow] whose content is a button opening [url]. */
@Composable
fun UrlSection(label: String, value: String, buttonLabel: String, url: String) {
  // The handler is read here, during composition, because the click lambda is not composable and
  // cannot read LocalUriHandler itself.
  val handler = LocalUriHandler.current
  DetailRow(label, value) { UrlActionButton(buttonLabel, handler, url) }
}

/**
 * Sizes use 1024-based steps. For example, 1536 gives "1.5 KB". 1048575 stays in the KB branch and
 * rounds to "1024.0 KB". Negative input falls into the first branch and shows as bytes.
 * String.format uses the default locale, so the decimal separator can vary.
 */
fun formatByteSize(bytes: Long): String =
  when {
    bytes < 1024L -> "$bytes B"
    bytes < 1024L * 1024 -> "${"%.1f".format(bytes / 1024.0)} KB"
    bytes < 1024L * 1024 * 1024 -> "${"%.1f".format(bytes / (1024.0 * 1024))} MB"
    else -> "${"%.2f".format(bytes / (1024.0 * 1024 * 1024))} GB"
  }

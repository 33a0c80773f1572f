/*
 * Exposes six bundled fonts as Compose resource FontResource values through getter extensions on
 * StabilityMarker.Key. Each font has a private factory that builds the resource from an id and one
 * ResourceItem pointing at a .ttf under the generated composeResources path. A lazy property
 * caches that result, so every getter call returns the same instance. The file-wide opt-in is
 * required because the FontResource constructor and ResourceItem used here are marked
 * InternalResourceApi.
 */
@file:OptIn(InternalResourceApi::class)

package app.ui.plugins

import kotlin.collections.emptySet
import kotlin.collections.setOf
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * lazy uses Kotlin's default synchronized mode, so each factory runs at most once even if several
 * threads read a font for the first time together; the other five properties follow the same
 * pattern.
 */
private val ibmPlexMonoMediumFont: FontResource by lazy { ibmPlexMonoMedium() }
private val ibmPlexMonoRegularFont: FontResource by lazy { ibmPlexMonoRegular() }
private val instrumentSansBoldFont: FontResource by lazy { instrumentSansBold() }
private val instrumentSansMediumFont: FontResource by lazy { instrumentSansMedium() }
private val instrumentSansRegularFont: FontResource by lazy { instrumentSansRegular() }
private val instrumentSansSemiboldFont: FontResource by lazy { instrumentSansSemibold() }

/**
 * The receiver is only a namespace: the body never touches it and returns the cached property, so
 * callers write StabilityMarker.Key.getIbmPlexMonoMedium(); the other five getters work the same
 * way.
 */
fun StabilityMarker.Key.getIbmPlexMonoMedium(): FontResource = ibmPlexMonoMediumFont

fun StabilityMarker.Key.getIbmPlexMonoRegular(): FontResource = ibmPlexMonoRegularFont

fun StabilityMarker.Key.getInstrumentSansBold(): FontResource = instrumentSansBoldFont

fun StabilityMarker.Key.getInstrumentSansMedium(): FontResource = instrumentSansMediumFont

fun StabilityMarker.Key.getInstrumentSansRegular(): FontResource = instrumentSansRegularFont

fun StabilityMarker.Key.getInstrumentSansSemibold(): FontResource = instrumentSansSemiboldFont

/**
 * The id and the path must match the packaged font file, so renaming a .ttf means editing both
 * strings; the empty qualifier set makes the single file apply in every environment.
 */
private fun ibmPlexMonoMedium(): FontResource = FontResource(
  "font:ibmplexmono_medium",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/ibmplexmono_medium.ttf",
      -1,
      -1,
    ),
  ),
)

private fun ibmPlexMonoRegular(): FontResource = FontResource(
  "font:ibmplexmono_regular",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/ibmplexmono_regular.ttf",
      -1,
      -1,
    ),
  ),
)

private fun instrumentSansBold(): FontResource = FontResource(
  "font:instrumentsans_bold",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/instrumentsans_bold.ttf",
      -1,
      -1,
    ),
  ),
)

private fun instrumentSansMedium(): FontResource = FontResource(
  "font:instrumentsans_medium",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/instrumentsans_medium.ttf",
      -1,
      -1,
    ),
  ),
)

private fun instrumentSansRegular(): FontResource = FontResource(
  "font:instrumentsans_regular",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/instrumentsans_regular.ttf",
      -1,
      -1,
    ),
  ),
)

private fun instrumentSansSemibold(): FontResource = FontResource(
  "font:instrumentsans_semibold",
  setOf(
    ResourceItem(
      emptySet(),
      "composeResources/devtool.composeapp.generated.resources/font/instrumentsans_semibold.ttf",
      -1,
      -1,
    ),
  ),
)

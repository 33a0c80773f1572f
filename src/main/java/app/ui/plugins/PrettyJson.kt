package app.ui.plugins

import kotlinx.serialization.json.Json

/** The [Json] the app writes its own files with: indented, and lenient about unknown keys. */
val PrettyJson = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

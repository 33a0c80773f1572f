/*
 * Holds the singleton Key that serves as a receiver namespace for the font getters.
 */
package app.ui.plugins

object StabilityMarker {
  object Key
}

/*
 * The four severities a toast notification can carry, info to error.
 */
package app.ui.plugins

enum class ToastLevel { INFO, SUCCESS, WARNING, ERROR }

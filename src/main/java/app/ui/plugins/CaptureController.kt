package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A run held on screen in place of the live one: while [mode] holds one, the floating run panel
 * and its chip show it, and any of the panel's actions dismisses it ([dismiss]).
 */
object CaptureController {
    /** A held run: its report, and whether the panel shows it or only its chip. */
    data class CaptureState(val report: RunReport, val phase: SessionController.SessionPhase)

    val isEnabled: Boolean = true

    private val mutableMode = MutableStateFlow<CaptureState?>(null)

    val mode: StateFlow<CaptureState?> = mutableMode.asStateFlow()

    /** Dismisses the held run. */
    fun dismiss() {
        mutableMode.value = null
    }

    /** Lets go of the held run when the project closes. */
    fun stop() = dismiss()
}

package app.ui.plugins

import app.ui.plugins.CaptureController.CaptureState
import app.ui.plugins.SessionController.SessionPhase

/** Shows a held run ([CaptureState]) the way the floating run panel shows a live one. */
object SelectionPresenter {
    fun present(state: CaptureState?): Pair<ShellState, SessionPhase>? {
        val report = state?.report ?: return null
        val seconds = ((report.finishedAt - report.startedAt) / 1000).coerceAtLeast(0)
        val shell = ShellState(report.title, report.state, "${report.state.name.lowercase()} on ${report.target} \u00b7 ${seconds}s", report.takeIf { it.state == RunState.FAILED })
        return shell to state.phase
    }
}

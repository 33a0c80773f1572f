package app.ui.plugins

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Home screen's scan of the open project: [ScanStatus.SCANNING] until what it watches (the
 * flows open in the editor, the run going on, the flow files, the finished runs) has settled, then
 * [ScanStatus.DONE], which the Home shows until it is dismissed; dismissing starts the next scan.
 */
class ProjectScan {
    private val mutableState = MutableStateFlow(ScanStatus.SCANNING)
    val state: StateFlow<ScanStatus> = mutableState.asStateFlow()

    fun finish() {
        mutableState.value = ScanStatus.DONE
    }

    fun restart() {
        mutableState.value = ScanStatus.SCANNING
    }
}

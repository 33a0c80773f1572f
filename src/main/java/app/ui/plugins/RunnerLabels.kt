package app.ui.plugins

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object RunnerLabels {
    /**
     * Every kind other than InProcess shows "UIAutomator".
     */
    val androidRunnerLabelContent: @Composable ((AutomationKind) -> Unit) = { kind ->
        Text(
            text = if (kind == AutomationKind.InProcess) "In-app SDK" else "UIAutomator",
            fontSize = 12.sp,
        )
    }

    /**
     * Every kind other than InProcess shows "XCUITest runner".
     */
    val iosRunnerLabelContent: @Composable ((IosRunnerKind) -> Unit) = { kind ->
        Text(
            text = if (kind == IosRunnerKind.InProcess) "In-app SDK" else "XCUITest runner",
            fontSize = 12.sp,
        )
    }
}

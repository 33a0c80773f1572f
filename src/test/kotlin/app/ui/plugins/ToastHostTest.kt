/*
 * Checks how the toast host stacks notifications, dismisses them on timers and removes them on
 * request. Each test posts to the shared AppNotifications store while a ToastHost is composed
 * under a test clock that moves only when the test moves it. post advances one frame so each new
 * toast is composed before anything is checked, and advance is then the only way time passes, so
 * every dismissal timer fires exactly when the test chooses.
 */
package app.ui.plugins

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ge.devtool.app.storage.AppNotifications
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import kotlin.test.assertTrue

class ToastHostTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun showHost() {
        // With auto-advance off, waitForIdle never moves time, so the 4,900 ms and 5,100 ms checks
        // below land exactly on either side of the five-second limit.
        compose.mainClock.autoAdvance = false
        compose.setContent { ToastHost() }
        compose.waitForIdle()
    }

    private fun post(notification: Notification) {
        AppNotifications.post(notification)
        // One frame lets the host pick up the posted notification and compose it, so the toast is
        // in the tree before the next check.
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /**
     * Reading the fetched nodes returns false instead of failing when the toast is absent, so
     * tests can combine several checks in one assertTrue.
     */
    private fun shown(title: String) = compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()

    private fun advance(ms: Long) {
        compose.mainClock.advanceTimeBy(ms)
        compose.waitForIdle()
    }

    @Test
    fun stacksAtMostFourEvictingTheOldestAutoDismissOne() {
        post(Notification("pinned", persistent = true))
        (1..4).forEach { post(Notification("auto $it")) }
        // Five toasts go in against a limit of four. The persistent one is kept and the oldest
        // auto-dismiss one ("auto 1") is evicted, which leaves pinned and auto 2 to 4.
        assertTrue(shown("pinned") && !shown("auto 1") && (2..4).all { shown("auto $it") })
        // Each shown toast has one "×" chip, so a count of four confirms that nothing beyond the
        // limit stays on screen.
        compose.onAllNodesWithText("×").assertCountEquals(4)
    }

    @Test
    fun infoGoesAfterFiveSecondsWarningsAndErrorsAfterTwelvePersistentStays() {
        post(Notification("info"))
        post(Notification("warn", level = ToastLevel.WARNING))
        post(Notification("error", level = ToastLevel.ERROR))
        post(Notification("pinned", level = ToastLevel.ERROR, persistent = true))
        // The clock totals 4,900 ms here and 5,100 ms after the next step, which brackets info's
        // five seconds. Adding 7,000 brings it to 12,100 ms, past twelve seconds for the warning
        // and the error. At 72,100 ms the persistent toast is still shown.
        advance(4_900)
        assertTrue(shown("info"))
        advance(200)
        assertTrue(!shown("info") && shown("warn") && shown("error"))
        advance(7_000)
        assertTrue(!shown("warn") && !shown("error") && shown("pinned"))
        advance(60_000)
        assertTrue(shown("pinned"))
    }

    @Test
    fun dismissEventsTheChipAndTheActionTakeAToastAway() {
        var ran = false
        val withAction = Notification("saved", persistent = true, action = NotificationAction("Undo") { ran = true })
        val pinned = Notification("pinned", persistent = true)
        post(withAction)
        post(pinned)
        post(Notification("other", persistent = true))
        // Dismissing from outside the host removes the toast, and advancing 16 ms gives the host
        // time to compose the change.
        AppNotifications.dismiss(pinned)
        advance(16)
        assertTrue(!shown("pinned") && shown("other"))
        // Clicking the action runs its callback and also takes away its persistent toast.
        compose.onNodeWithText("Undo").performClick()
        advance(16)
        assertTrue(ran && !shown("saved"))
        // By now only "other" remains, so onNodeWithText finds a single "×" chip. With several
        // toasts shown it would match more than one node and fail.
        compose.onNodeWithText("×").performClick()
        advance(16)
        assertTrue(!shown("other"))
    }
}

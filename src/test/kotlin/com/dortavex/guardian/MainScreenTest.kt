package com.dortavex.guardian

import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.dortavex.guardian.data.local.TokenManager
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.data.repository.SchoolRepository
import com.dortavex.guardian.stub.SchoolBackendStub
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {
    /**
     * Calls the repository with the stored session and expects success, so a failed fetch fails
     * the test.
     */
    private fun <T> fetch(call: suspend SchoolRepository.() -> Result<T>) =
        runBlocking { (SchoolRepository(TokenManager(app())).call() as Result.Success).data }
    /**
     * Formats as the dashboard does: 22500.0 gives "৳22,500", while 1234.5 gives "৳1,234.50".
     */
    private fun money(v: Double) = "৳" + String.format(Locale.US, "%,.2f", v).removeSuffix(".00")
    private fun tile(label: String, value: Any) = compose.onNode(hasText(label) and hasText("$value")).assertExists()
    private fun requestsTo(path: String) = SchoolBackendStub.requests.count { it.path.endsWith(path) }
    /**
     * A deep-link intent naming a screen type and a child's database id.
     */
    private fun link(type: String, child: Int) =
        Intent(app(), MainActivity::class.java).putExtra("type", type).putExtra("student_id", "$child")

    @Test
    fun dashboardShowsTheChildsFiguresFromTheServer() {
        launchSignedIn("S1001")
        val today = LocalDate.now()
        val attendance = fetch { getAttendance(today.monthValue, today.year) }
        val fees = fetch { getFeesResponse() }
        compose.waitForText(money(fees.totalDue!!))
        compose.onNodeWithText("Class: Class 5").assertExists()
        // The avatar's initials must be the copy in the screen's content, not the one in the
        // off-screen drawer.
        compose.onNode(hasText("AR") and onScreen).assertExists()
        tile("Present", attendance.presentDays!!)
        tile("Absent", attendance.absentDays!!)
        tile("Paid", money(fees.totalPaid!!))
        tile("Notices", fetch { getNotices() }.size)
        tile("Leaves", fetch { getLeaves() }.size)
        tile("Homework", fetch { getDiary("$today") }.size)
        val dashboard = listOf("/attendance", "/fees", "/notices", "/leave_list", "/diary", "/profile")
        val asked = dashboard.sumOf { requestsTo(it) }
        compose.onNodeWithContentDescription("Refresh").performClick()
        // One refresh repeats all six dashboard requests.
        compose.waitFor { dashboard.sumOf { requestsTo(it) } == asked + 6 }
        dashboard.forEach(SchoolBackendStub::failNext)   // offline: all six fail
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Couldn't load the dashboard. Tap Refresh to try again.")
        // After the failure no spinner may remain.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertDoesNotExist()
    }

    @Test
    fun eachTileOpensItsScreen() {
        val scenario = launchSignedIn("S1001")
        for ((tile, shown) in listOf(
            "Present" to "Present days", "Absent" to "Absent days", "Paid" to "Monthly Status", "Due" to "Monthly Status",
            "Notices" to "Notice Board", "Leaves" to "Leave List", "Homework" to "Previous day", "Results" to "Previous year",
            "Track Bus" to "My stop", "Profile" to "Change photo"
        )) {
            // Excludes the bottom bar's items and the drawer's copies, so only the dashboard tile
            // is tapped.
            compose.onNode(hasText(tile) and hasClickAction() and !inBottomBar and onScreen).performClick()
            compose.waitFor { compose.onAllNodes(hasText(shown) or hasContentDescription(shown)).fetchSemanticsNodes().isNotEmpty() }
            // Due opens Fees with the due-only filter selected, and Paid opens it with the filter
            // off.
            if (tile == "Due") compose.onNode(hasText("Due only")).assertIsSelected()
            if (tile == "Paid") compose.onNode(hasText("Due only") and isSelected()).assertDoesNotExist()
            // Back must return to the dashboard before the next tile is tried.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Homework")
        }
    }

    @Test
    fun drawerShowsTheActiveChildAndOpensItsScreens() {
        launchSignedIn("S1001", "S1002")
        compose.onNodeWithContentDescription("Menu").performClick()
        // The drawer shows the child signed in last, with the other child listed under Switch
        // Child.
        for (text in listOf("ID: S1002", "Class 8", "Switch Child", "Ayesha Rahman", "Version 2.6.1")) compose.waitForText(text)
        openDrawerItem("Leave")
        compose.waitForText("Leave List")
        // Opening an item closes the drawer: its content ends left of the screen.
        compose.waitFor { compose.onNode(hasText("Version 2.6.1")).fetchSemanticsNode().boundsInRoot.right <= 0 }
        openDrawerItem("Track Bus")
        compose.waitForText("My stop")
    }

    @Test
    fun bottomBarShowsItsScreensSelectedAndHidesInCheckout() {
        launchSignedIn("S1001")
        // The bottom bar's items, in order, read from each item's first text.
        assertEquals(
            listOf("Dashboard", "Attendance", "Fees", "Notice", "Profile"),
            compose.onAllNodes(hasClickAction() and inBottomBar).fetchSemanticsNodes().map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        )
        compose.onNode(hasText("Dashboard") and inBottomBar).assertIsSelected()
        compose.tapTab("Attendance")
        compose.onNodeWithContentDescription("Previous month").performClick()
        val month = LocalDate.now().minusMonths(1)
        val title = month.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.US) + " " + month.year
        compose.waitForText(title)
        compose.tapTab("Fees")
        compose.onNode(hasText("Fees") and inBottomBar).assertIsSelected()
        compose.tapTab("Attendance")
        // The attendance screen keeps the month it was moved to across tab switches.
        compose.waitForText(title)
        compose.tapTab("Fees")
        compose.waitForText("Monthly Status")
        compose.onNode(hasText("March ${LocalDate.now().year}") and androidx.compose.ui.test.isToggleable()).performClick()
        compose.clickText("Pay")
        // Checkout removes the bottom bar and offers a Back of its own.
        compose.waitFor { compose.onAllNodes(inBottomBar).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Back").assertExists()
    }

    @Test
    fun deepLinkOpensItsScreenForItsChildInANewOrRunningActivity() {
        signIn("S1001")
        signIn("S1002")
        val scenario = launch(link("diary", 101))
        compose.waitForText("Teacher: Karim Hossain")
        // The link opens its own child even though another child was signed in last, and the diary
        // request carries that child's latest token.
        assertTrue(SchoolBackendStub.requests.any { it.path.endsWith("/diary") && it.authorization == "Bearer " + SchoolBackendStub.tokensOf(101).last() })
        // A new intent to the running activity switches both screen and child.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("exam_result", 102)) }
        compose.waitForText("Term Results")
        compose.waitForText("Position: 9")
    }
}

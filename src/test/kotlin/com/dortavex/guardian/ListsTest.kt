package com.dortavex.guardian

import androidx.compose.ui.test.*
import com.dortavex.guardian.stub.SchoolBackendStub as Stub
import com.google.gson.JsonArray
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.junit.Test

class ListsTest : AppTest() {
    private val today = LocalDate.now()
    private fun dmy(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    private fun tap(desc: String) = compose.onNodeWithContentDescription(desc).performClick()
    private fun see(vararg t: String) = t.forEach { compose.waitForText(it) }
    private fun gone(t: String) = compose.onNodeWithText(t).assertDoesNotExist()
    /**
     * Waits until the stub has received a request whose path ends with this suffix and, when
     * given, with exactly this query string.
     */
    private fun asked(path: String, q: String? = null) =
        compose.waitFor { Stub.requests.any { it.path.endsWith(path) && (q == null || it.query == q) } }
    /**
     * A count is the number shown beside its label's node.
     */
    private fun count(n: Int, label: String) = compose.onNode(hasText("$n") and hasAnySibling(hasText(label))).assertExists()
    private fun switchTo(name: String) { tap("Menu"); see(name); compose.clickText(name) }

    @Test fun attendance() {
        launchSignedIn("S1001")
        // The failure is queued only after the dashboard's attendance request, so it hits the
        // screen's own request.
        asked("attendance"); Stub.failNext("/attendance")   // after the dashboard's own attendance request
        compose.clickText("Present"); compose.waitForText("Server unavailable")
        compose.clickText("Retry")
        see(dmy(today), "In: 07:48")
        // The seed records the last five days, with the third day back absent. Only the days
        // falling in the given month are added to its base counts. If today is the 2nd, today and
        // the 1st fall in this month, adding 2 present and 0 absent days.
        fun counts(ym: YearMonth, present: Int, absent: Int) = (0..4).map { today.minusDays(it.toLong()) }.filter { YearMonth.from(it) == ym }.let { r ->
            count(present + r.count { it != today.minusDays(3) }, "Present days"); count(absent + r.count { it == today.minusDays(3) }, "Absent days") }
        counts(YearMonth.now(), 0, 0)
        val m = today.monthValue; val y = today.year
        Stub.failNext("/attendance"); tap("Previous month")
        // While the previous month fails, none of the current month's rows may stay under its
        // title.
        see("Server unavailable"); gone(dmy(today))   // no current-month rows under the previous month's title
        compose.clickText("Retry")
        see(dmy(YearMonth.now().minusMonths(1).atDay(3)), "Out: 13:00", "Late", "Absent")
        counts(YearMonth.now().minusMonths(1), 5, 2)
        // One tap already reached month m − 1; m − 1 more taps land on December of the year
        // before.
        repeat(m - 1) { tap("Previous month") }
        see("December ${y - 1}"); asked("attendance", "month=12&year=${y - 1}")
        tap("Next month")
        // Next month from December wraps to January, asking with the new month and year.
        see("January $y"); asked("attendance", "month=1&year=$y")
    }

    @Test fun diary() {
        launchSignedIn("S1001"); compose.clickText("Homework")
        see("Mathematics", "Teacher: Karim Hossain", "Exercise 4.2, questions 1 to 10", "Period: 2nd", "Due: ${today.plusDays(1)}", "Classwork")
        tap("Next day"); see("Bring a green leaf for the lab lesson"); gone("Mathematics")
        // From tomorrow, two taps back land on yesterday, whose date goes in the query.
        tap("Previous day"); tap("Previous day")
        asked("diary", "date=${today.minusDays(1)}"); see("No diary tasks for this day")
    }

    @Test fun notices() {
        launchSignedIn("S1001"); compose.clickText("Notices")
        see("Annual Sports Day", "Sports day on the school field. Come in sports uniform by 8:00 AM.", "${today.minusDays(1)}",
            "Posted by: Head Teacher", "Event", "Parent-teacher meeting", "Student Notice")
        gone("Science fair project")
        val n = Stub.requests.count { it.path.endsWith("notices") }
        tap("Refresh")
        // Refresh must send a new notices request, not only redraw.
        compose.waitFor { Stub.requests.count { it.path.endsWith("notices") } > n }
        see("Annual Sports Day")
    }

    @Test fun leavesAndNone() {
        // Empties the second child's leaves before sign-in, so switching to it shows the empty
        // message.
        Stub.editStudent(102) { it.add("leaves", JsonArray()) }
        // The last child signed in is the one active, so the first list shown is the seeded one.
        launchSignedIn("S1002", "S1001"); compose.clickText("Leaves")
        fun d(n: Long) = "${today.plusDays(n)}"
        see("Sick Leave", "Applied: ${d(-21)}", "${d(-20)} to ${d(-19)}", "Fever", "Approved by: Nasrin Akter", "Remarks: Get well soon",
            "Approved", "Rejected", "Pending", "Cancelled", d(-9), "Travel to grandparents")
        switchTo("Tanvir Rahman"); see("No leave applications found")
    }

    /**
     * Switching the child on each screen must reload that screen's list for the new child.
     */
    @Test fun listsFollowTheActiveChild() {
        launchSignedIn("S1001", "S1002")
        compose.clickText("Present"); see("In: 07:40"); switchTo("Ayesha Rahman"); see("In: 07:48")
        compose.tapTab("Notice"); see("Parent-teacher meeting"); switchTo("Tanvir Rahman"); see("Science fair project")
        openDrawerItem("My Diary"); see("Physics"); switchTo("Ayesha Rahman"); see("Mathematics")
        openDrawerItem("Exam Results"); see("Class Test 1"); switchTo("Tanvir Rahman"); see("Position: 9"); gone("Class Test 1")
    }
}

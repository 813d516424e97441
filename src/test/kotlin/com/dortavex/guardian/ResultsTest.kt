package com.dortavex.guardian

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import com.dortavex.guardian.stub.SchoolBackendStub as Stub
import java.time.LocalDate
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ResultsTest : AppTest() {
    private val y = LocalDate.now().year
    private fun tap(desc: String) = compose.onNodeWithContentDescription(desc).performClick()
    private fun see(vararg t: String) = t.forEach { compose.waitForText(it) }
    /**
     * Counts results requests whose raw query is exactly q.
     */
    private fun asks(q: String) = Stub.requests.count { it.path.endsWith("results") && it.query == q }
    private fun open(vararg ids: String = arrayOf("S1001")) = launchSignedIn(*ids).also { compose.clickText("Results") }

    @Test fun resultsOfEachYear() {
        open()
        // 341.8 / 420 gives 81.38%. The counted 324.8 is 406 × 0.8 under the term weighting. 85%
        // is at least 80, so it is GPA 5.00 and A+.
        see("First Term", "341.8 / 420", "81.38%", "Position: 4", "406 / 500 · Counted 324.8",
            "Class Test 1", "85 / 100", "85%", "GPA 5.00", "Position: 3", "Bangla", "17 / 20", "A+")
        tap("Previous year"); see("Annual Examination", "Final Term", "Position: 5")
        // Two taps forward from the previous year land on next year, which has no results.
        tap("Next year"); tap("Next year"); see("No results for ${y + 1}")
        val n = asks("year=${y + 1}")
        // Refresh must repeat the request for the year on screen, so the test waits until that
        // count grows.
        tap("Refresh"); compose.waitFor { asks("year=${y + 1}") > n }
        see("No results for ${y + 1}")
    }

    @Test fun lockedResultOpensDueFees() {
        open()
        compose.waitForText("Term Results")
        // Targets the lazy vertical list. Its items are composed only when scrolled into view, so
        // "Pay Fees" has to be scrolled to first.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("Pay Fees"))
        see("Fees due for March", "Fee month: 03 $y", "Due: ৳2,500.00")
        compose.clickText("Pay Fees")
        compose.waitForText("Due only")
        compose.onNodeWithText("Due only").assertIsSelected()
    }

    @Test fun markSheetServedWithToken() {
        // Two students are signed in. The second "View Mark Sheet" button belongs to S1001, so its
        // request must carry that student's newest token.
        val sc = open("S1002", "S1001")
        compose.waitForText("View Mark Sheet")
        compose.onAllNodesWithText("View Mark Sheet")[1].performClick()
        var wv: WebView? = null
        // Depth-first search of the view tree that returns the first WebView found.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        compose.waitFor { sc.onActivity { wv = find(it.window.decorView) }; wv != null }
        val url = shadowOf(wv).lastLoadedUrl
        val auth = shadowOf(wv).lastAdditionalHttpHeaders["Authorization"]!!
        assertEquals("Bearer " + Stub.tokensOf(101).last(), auth)
        val http = OkHttpClient()
        http.newCall(Request.Builder().url(url).header("Authorization", auth).build()).execute().use {
            assertEquals(200, it.code); assertTrue(it.body!!.string().contains("<h1>Class Test 1</h1>"))
        }
        // The same URL without the header is refused, so the page can only be read with the token.
        assertEquals(401, http.newCall(Request.Builder().url(url).build()).execute().use { it.code })
        tap("Back"); see("View Mark Sheet")
        // After Back, the WebView must be gone from the view hierarchy.
        sc.onActivity { assertEquals(null, find(it.window.decorView)) }
    }
}

package com.dortavex.guardian

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.dortavex.guardian.stub.SchoolBackendStub as Stub
import com.dortavex.guardian.viewmodel.FeePaymentUiState
import com.dortavex.guardian.viewmodel.MainViewModel
import java.time.Duration
import java.time.Year
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeesTest : AppTest() {
    private val y = Year.now().value
    /**
     * A month's row is the toggleable node titled with the month and the current year, so plain
     * text of the same name elsewhere does not match.
     */
    private fun row(m: String) = compose.onNode(hasText("$m $y") and isToggleable())
    private fun gone(t: String) = compose.onNodeWithText(t).assertDoesNotExist()
    /**
     * Advances the paused main looper by half a second on each try, so work the app has delayed,
     * not just posted, also runs; the 30-second limit allows many such steps.
     */
    private fun seen(t: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Scrolls the first scrollable list on screen; the onScreen filter skips the closed drawer's
     * list.
     */
    private fun scrollTo(t: String) = compose.onAllNodes(hasScrollToIndexAction()).filter(onScreen).onFirst().performScrollToNode(hasText(t))
    /**
     * Depth-first search of the view tree; the first WebView found is returned.
     */
    private fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Signs in, opens Fees from the bottom bar, ticks March and presses Pay; gives the checkout's WebView. */
    private fun checkout(s: ActivityScenario<MainActivity> = launchSignedIn("S1001"), tick: Boolean = true): Pair<ActivityScenario<MainActivity>, WebView> {
        compose.tapTab("Fees")
        compose.waitForText("March $y")
        if (tick) row("March").performClick()
        compose.clickText("Pay")
        var w: WebView? = null
        // The WebView appears only once the app has created the transaction, so the view tree is
        // searched again on each wait.
        compose.waitFor { s.onActivity { w = find(it.window.decorView) }; w != null }
        // Stub.start() serves as the stub's base URL here, so the checkout must load the gateway
        // page of the transaction just created.
        assertEquals("${Stub.start()}gateway/${Stub.lastTransactionId()}", shadowOf(w).lastLoadedUrl)
        return s to w!!
    }

    @Suppress("DEPRECATION")
    private fun returnFrom(w: WebView) =
        shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, "${Stub.start()}payment/return?tran_id=${Stub.lastTransactionId()}")

    @Test
    fun feesShowTotalsMonthsDueFilterAndYears() {
        launchSignedIn("S1002")
        // The dashboard's Due tile opens Fees with the due-only filter on, so the settled February
        // is hidden.
        compose.clickText("Due")
        compose.waitForText("March $y")
        gone("February $y")
        listOf("৳7,200.00", "৳28,500.00").forEach { compose.onNodeWithText(it).assertExists() }
        row("March").assert(hasText("৳3,000.00") and hasText("৳1,500.00")).assertIsEnabled()
        compose.clickText("Due only")
        // With the filter off, February shows 300, 2,700 and a due of 0.00; nothing is left to
        // pay, so its row is disabled.
        row("February").assert(hasText("৳300.00") and hasText("৳2,700.00") and hasText("৳0.00")).assertIsNotEnabled()
        scrollTo("Total paid in $y: ৳7,200.00")
        compose.onNodeWithText("Part payment, cash").assertExists()
        scrollTo("${y - 1}")
        compose.clickText("${y - 1}")
        // Choosing the previous year swaps the list to that year's payments, and the current
        // year's months go away.
        compose.waitForText("Total paid in ${y - 1}: ৳36,000.00")
        compose.onNodeWithText("Yearly payment").assertExists()
        gone("March $y")
    }

    @Test
    fun tickingMonthsShowsSubtotalChargeAndTotal() {
        val s = launchSignedIn("S1002")
        compose.tapTab("Fees")
        compose.waitForText("March $y")
        row("January").performClick()
        // Ticking January adds nothing to pay, so no subtotal appears.
        gone("Subtotal")
        row("March").performClick()   // part paid: 1,500 due
        row("April").performClick()
        // 1,500 + 3,000 = 4,500, a 2.5% charge of 112.50, and a total of 4,612.50.
        listOf("৳4,500.00", "৳112.50", "৳4,612.50").forEach { compose.waitForText(it) }
        row("March").performClick()
        row("April").performClick()
        gone("Subtotal")
        // With every month unticked, starting a payment leaves the payment state at its default.
        s.onActivity { a -> ViewModelProvider(a)[MainViewModel::class.java].run { startFeePayment(); assertEquals(FeePaymentUiState(), feePaymentState.value) } }
    }

    @Test
    fun settledPaymentShowsPaidMarksMonthAndLowersDue() {
        val (_, w) = checkout()
        Stub.settlePayment(Stub.lastTransactionId()!!, "success")
        returnFrom(w)
        seen("Payment successful")
        compose.clickText("OK")
        // Retries the check until the list is redrawn, since the assertion throws until the paid
        // month is refreshed.
        compose.waitFor(5_000) { runCatching { row("March").assertIsNotEnabled() }.isSuccess }
        compose.tapTab("Dashboard")
        compose.waitForText("৳22,500")
    }

    @Test
    fun unsettledReturnEndsPendingAndFailedShowsFailed() {
        val (s, w) = checkout()
        returnFrom(w)
        seen("Payment pending")
        compose.clickText("OK")
        val w2 = checkout(s, tick = false).second   // a pending payment keeps its months ticked
        Stub.settlePayment(Stub.lastTransactionId()!!, "failed")
        // A return without settlement gives pending, and a failed settlement then gives failed.
        returnFrom(w2)
        seen("Payment failed")
    }

    @Test
    fun leavingCheckoutIsNotCompletedThenSettledOnLaterVisit() {
        checkout()
        // Leaving through the checkout's Back reports not completed without settling anything.
        compose.onNodeWithContentDescription("Back").performClick()
        seen("Payment not completed")
        compose.clickText("OK")
        Stub.settlePayment(Stub.lastTransactionId()!!, "success")
        compose.tapTab("Dashboard")
        compose.tapTab("Fees")
        // Coming back to Fees checks the open transaction again and shows the verdict the stub now
        // holds.
        seen("Payment successful")
        compose.clickText("OK")
        compose.waitFor(5_000) { runCatching { row("March").assertIsNotEnabled() }.isSuccess }
    }

    @Test
    fun systemBackAsksTheGatewayAndShowsItsVerdict() {
        val (s, _) = checkout()
        Stub.settlePayment(Stub.lastTransactionId()!!, "cancelled")
        // System back in checkout asks the gateway for the verdict, here cancelled.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        seen("Payment cancelled")
    }
}

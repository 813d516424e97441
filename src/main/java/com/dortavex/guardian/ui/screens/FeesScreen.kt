/*
 * Draws the fee page from two states owned elsewhere: FeesUiState for the fee data and filters,
 * and FeePaymentUiState for a payment in progress and its outcome. The screen keeps no fee state
 * of its own. Chips, month rows and the selection bar only call back, and the screen changes only
 * when the caller passes new states. Ticked months bring up a bottom SelectionBar whose Pay button
 * starts the payment. FeeCheckoutScreen then hosts the gateway page and calls onReturn once the
 * browser heads for FEE_PAYMENT_RETURN_PATH. The result dialog is drawn whenever
 * paymentState.result is set, and taka formats every amount shown.
 */
package com.dortavex.guardian.ui.screens

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dortavex.guardian.data.model.MonthlyFeeStatus
import com.dortavex.guardian.data.model.PaymentRecord
import com.dortavex.guardian.ui.components.ErrorScreen
import com.dortavex.guardian.ui.components.LoadingScreen
import com.dortavex.guardian.ui.components.StatusChip
import com.dortavex.guardian.ui.theme.Error
import com.dortavex.guardian.ui.theme.OnSurface
import com.dortavex.guardian.ui.theme.Primary
import com.dortavex.guardian.ui.theme.Success
import com.dortavex.guardian.ui.theme.Surface
import com.dortavex.guardian.ui.theme.TextSecondary
import com.dortavex.guardian.ui.theme.Warning
import com.dortavex.guardian.viewmodel.FeePayResult
import com.dortavex.guardian.viewmodel.FeePaymentUiState
import com.dortavex.guardian.viewmodel.FeesUiState
import java.util.Locale

/** The gateway sends the browser here when the checkout ends. */
const val FEE_PAYMENT_RETURN_PATH = "/payment/return"

/** Money as "৳1,500.00"; shared by the fee and result screens. */
internal fun taka(amount: Double): String = String.format(Locale.US, "৳%,.2f", amount)

/**
 * Chooses one of three bodies: a full loading screen, a full error screen, or the list with its
 * extras. The loading check comes first, so a first load that also carries an error shows the
 * spinner until loading clears.
 */
@Composable
fun FeesScreen(state: FeesUiState, paymentState: FeePaymentUiState, studentName: String?, onToggleMonth: (String) -> Unit, onSelectYear: (Int) -> Unit, onDueOnlyChange: (Boolean) -> Unit, onClearSelection: () -> Unit, onPay: () -> Unit, onResultDismiss: () -> Unit, onRetry: () -> Unit) {
    // Payments count as data too, so a reload with only payments in hand still shows the list
    // under a thin progress bar rather than a blank spinner.
    val hasData = state.monthlyStatus.isNotEmpty() || state.payments.isNotEmpty()
    when {
        state.loading && !hasData -> LoadingScreen()
        // The error screen needs only an empty monthly list, so an error that comes with payments
        // but no monthly rows still replaces the whole screen.
        state.error != null && state.monthlyStatus.isEmpty() -> ErrorScreen(state.error, onRetry)
        else -> Column(Modifier.fillMaxSize()) {
            // This thin bar is for a reload that already has data to show; the full LoadingScreen
            // is kept for a load with nothing yet.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item { SummaryCard(state, studentName) }
                // A failed reload keeps the data; load and payment errors show above it
                listOfNotNull(state.error, paymentState.error).forEach { item { Text(it, color = Error, style = MaterialTheme.typography.bodySmall) } }
                // Shown while the payment outcome is being confirmed, above the year chips.
                if (paymentState.confirming) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Confirming payment…", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Year chips and the due filter
                item {
                    // Scrolls sideways so a long run of year chips stays on one line.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.availableYears.forEach { year ->
                            FilterChip(selected = year == state.selectedYear, onClick = { onSelectYear(year) }, label = { Text("$year") })
                        }
                        // Sends the negated current flag; the chip only flips once the caller
                        // stores it and returns a new state.
                        FilterChip(selected = state.showDueOnly, onClick = { onDueOnlyChange(!state.showDueOnly) }, label = { Text("Due only") })
                    }
                }
                // The monthly list always describes the current year
                if (state.isCurrentYear) {
                    // With the due filter on, only payable months remain; for example, twelve
                    // months with three unpaid give three rows.
                    val rows = if (state.showDueOnly) state.monthlyStatus.filter { it.isPayable } else state.monthlyStatus
                    item { SectionTitle("Monthly Status") }
                    // The empty message follows the filter, which tells an empty due list apart
                    // from a year with no records at all.
                    if (rows.isEmpty()) item { Text(if (state.showDueOnly) "No dues" else "No fee records", color = TextSecondary) }
                    // A row counts as ticked only when it has a month key and that key is in
                    // selectedMonths; rows without a key always appear unticked.
                    items(rows) { m -> MonthRow(m, m.monthYear != null && m.monthYear in state.selectedMonths, onToggleMonth) }
                }
                item {
                    SectionTitle("Payments in ${state.selectedYear}")
                    // The figure comes straight from state.pastYearPaid; the screen adds nothing
                    // up itself.
                    Text("Total paid in ${state.selectedYear}: ${taka(state.pastYearPaid)}", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // Payments are listed for the selected year in every case, unlike the monthly list
                // above.
                if (state.yearPayments.isEmpty()) item { Text("No payments in ${state.selectedYear}", color = TextSecondary) }
                items(state.yearPayments) { PaymentRow(it) }
            }
            // Placed after the weighted LazyColumn, so the bar stays fixed at the bottom while the
            // list scrolls. It keys only on selectedMonths, not on which year is showing.
            if (state.selectedMonths.isNotEmpty()) SelectionBar(state, paymentState.starting, onClearSelection, onPay)
        }
    }
    // Sits outside the when, so the dialog also appears over the loading and error screens; it
    // stays up until the caller clears result.
    paymentState.result?.let { ResultDialog(it, onResultDismiss) }
}

/**
 * The student name is optional; the due total turns red only when it is above zero.
 */
@Composable
private fun SummaryCard(state: FeesUiState, studentName: String?) {
    FeeCard {
        Column(Modifier.padding(16.dp)) {
            studentName?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = OnSurface) }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Amount("Total Paid", state.totalPaid, Success)
                Amount("Total Due", state.totalDue, if (state.totalDue > 0) Error else Success)
            }
        }
    }
}

/**
 * One card style for the summary, month and payment rows; the selection bar builds its own card
 * with only the top corners rounded and with elevation.
 */
@Composable
private fun FeeCard(content: @Composable () -> Unit) =
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Surface)) { content() }

@Composable
private fun SectionTitle(text: String) =
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = Primary)

/**
 * Puts the label above the value; the colour defaults to OnSurface when the caller gives none.
 */
@Composable
private fun Amount(label: String, value: Double, color: Color = OnSurface) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = TextSecondary)
        Text(taka(value), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = color)
    }
}

@Composable
private fun MonthRow(m: MonthlyFeeStatus, checked: Boolean, onToggleMonth: (String) -> Unit) {
    // Only a payable row with a month key can be ticked; the whole card toggles it
    val payable = m.isPayable && m.monthYear != null
    // Checked in order: fully paid is green, any part paid is amber, nothing paid is red. A month
    // with 500 of 1,500 paid and isPaid false shows amber.
    val color = when { m.isPaid -> Success; m.displayPaid > 0 -> Warning; else -> Error }
    FeeCard {
        Row(
            Modifier.fillMaxWidth().toggleable(checked, enabled = payable, role = Role.Checkbox) { m.monthYear?.let(onToggleMonth) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange is null, so the box takes no clicks of its own; the row's toggleable
            // handles them and each tap is sent once.
            Checkbox(checked = checked, onCheckedChange = null, enabled = payable)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(m.displayTitle, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = OnSurface)
                    // The server's status is shown with a capital first letter, so "paid" reads
                    // "Paid". With no status, a payable month says "Due" and any other month says
                    // "-".
                    StatusChip(m.status?.replaceFirstChar { it.uppercase() } ?: if (m.isPayable) "Due" else "-", color)
                }
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Amount("Total", m.displayTotal)
                    // Discount appears only when above zero, so rows show three or four amounts.
                    if (m.displayDiscount > 0) Amount("Discount", m.displayDiscount)
                    Amount("Paid", m.displayPaid, Success)
                    Amount("Due", m.displayDue, if (m.displayDue > 0) Error else OnSurface)
                }
            }
        }
    }
}

@Composable
private fun PaymentRow(p: PaymentRecord) {
    FeeCard {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A non-empty months list wins and is joined, so ["Jan", "Feb"] gives "Jan, Feb".
                // An empty or null list falls back to month, then to an empty title.
                Text(p.months?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: p.month ?: "", style = MaterialTheme.typography.titleSmall, color = OnSurface)
                p.date?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
                // A blank note is hidden as if it were absent.
                p.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = TextSecondary) }
            }
            // Takes paid first, then amount, and shows 0.00 when both are null.
            Text("Paid ${taka(p.paid ?: p.amount ?: 0.0)}", color = Success, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun SelectionBar(state: FeesUiState, starting: Boolean, onClear: () -> Unit, onPay: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), colors = CardDefaults.cardColors(containerColor = Surface), elevation = CardDefaults.cardElevation(8.dp)) {
        Column(Modifier.padding(16.dp)) {
            // All three figures come precomputed from state; the charge label is fixed text and
            // the screen does no arithmetic.
            listOf("Subtotal" to state.selectedSubtotal, "Charge (2.5%)" to state.selectedCharge, "Total" to state.selectedTotal).forEach { (label, value) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = TextSecondary)
                    Text(taka(value), fontWeight = FontWeight.SemiBold, color = OnSurface)
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClear) { Text("Clear") }
                Spacer(Modifier.width(8.dp))
                // Disabled while a payment is starting, so repeat taps cannot start a second one;
                // the spinner replaces the label meanwhile.
                Button(onClick = onPay, enabled = !starting) {
                    if (starting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text("Pay")
                }
            }
        }
    }
}

@Composable
private fun ResultDialog(result: FeePayResult, onDismiss: () -> Unit) {
    // The when has no else, so it must cover every FeePayResult; a new result value needs its own
    // title and text here before the file compiles.
    val (title, text) = when (result) {
        FeePayResult.SUCCESS -> "Payment successful" to "Your payment has been received."
        FeePayResult.FAILED -> "Payment failed" to "The payment did not go through. Please try again."
        FeePayResult.CANCELLED -> "Payment cancelled" to "The payment was cancelled."
        FeePayResult.PENDING -> "Payment pending" to "We could not confirm the payment yet. It will update once the school receives it."
        FeePayResult.NOT_COMPLETED -> "Payment not completed" to "The checkout was closed before the payment finished."
    }
    // Both the OK button and an outside tap call onDismiss; the caller has to clear the result, or
    // the dialog is drawn again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(title) },
        text = { Text(text) }
    )
}

/** The gateway's checkout page; its return link hands control back to the app. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun FeeCheckoutScreen(checkoutUrl: String, onReturn: () -> Unit) {
    // Starts true so the bar shows before the first page has begun loading.
    var loading by remember { mutableStateOf(true) }
    // The client below is built once in factory. Reading onReturn through this state makes it call
    // the latest callback after recomposition rather than the first one captured.
    val returned by rememberUpdatedState(onReturn)
    Box(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Script and DOM storage are switched on so the gateway page can run.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // The newer WebResourceRequest overload delegates here by default
                        @Suppress("OVERRIDE_DEPRECATION")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            // Any URL containing the return path counts, wherever the path appears
                            // in it. Other URLs return false so the WebView loads them itself.
                            if (!url.contains(FEE_PAYMENT_RETURN_PATH)) return false
                            // Returning true stops the WebView from loading the return page,
                            // leaving the app to take over.
                            returned()
                            return true
                        }
                        // Every navigation toggles the bar, including redirects inside the
                        // checkout.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) { loading = true }
                        override fun onPageFinished(view: WebView?, url: String?) { loading = false }
                    }
                    // Loaded once when the view is created; AndroidView has no update block here,
                    // so a later checkoutUrl does not reload the page.
                    loadUrl(checkoutUrl)
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.destroy() }
        )
        // Drawn after the WebView inside the Box, so it lies on top of the page.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

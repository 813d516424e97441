package com.dortavex.guardian.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import com.dortavex.guardian.data.repository.Result
import com.dortavex.guardian.viewmodel.*

@Composable
fun FeesScreen(state: FeesUiState, paymentState: FeePaymentUiState, studentName: String?, onToggleMonth: (String) -> Unit, onSelectYear: (Int) -> Unit, onDueOnlyChange: (Boolean) -> Unit, onClearSelection: () -> Unit, onPay: () -> Unit, onResultDismiss: () -> Unit, onRetry: () -> Unit) {
    TODO()
}

@Composable
fun FeeCheckoutScreen(checkoutUrl: String, onReturn: () -> Unit) {
    TODO()
}

package com.dortavex.guardian

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.dortavex.guardian.ui.navigation.Screen
import com.dortavex.guardian.ui.screens.AttendanceScreen
import com.dortavex.guardian.ui.screens.FeeCheckoutScreen
import com.dortavex.guardian.ui.screens.FeesScreen
import com.dortavex.guardian.viewmodel.AuthUiState
import com.dortavex.guardian.viewmodel.MainViewModel

/** Attendance of the shown month; loads again whenever the active child changes. */
@Composable
fun AttendanceContent(viewModel: MainViewModel, activeChildId: State<Int?>) {
    val state by viewModel.attendanceState.collectAsStateWithLifecycle()
    LaunchedEffect(activeChildId.value) { attendanceLoadEffect(viewModel, activeChildId) }
    AttendanceScreen(
        state = state,
        onChangeMonth = viewModel::changeAttendanceMonth,
        onRetry = LoadAttendanceAction(viewModel)
    )
}

/**
 * Fees of the active child. A checkout URL from startFeePayment opens the checkout once; the
 * payment's result shows here after it.
 */
@Composable
fun FeesContent(
    viewModel: MainViewModel,
    activeChildId: State<Int?>,
    navController: NavHostController,
    authState: State<AuthUiState>
) {
    val state by viewModel.feesState.collectAsStateWithLifecycle()
    val payment by viewModel.feePaymentState.collectAsStateWithLifecycle()
    LaunchedEffect(activeChildId.value) {
        if (activeChildId.value != null) viewModel.loadFees()
    }
    LaunchedEffect(payment.checkoutUrl) {
        if (payment.checkoutUrl != null) {
            viewModel.onCheckoutLaunched()
            navController.navigate(Screen.FeeCheckout.route)
        }
    }
    FeesScreen(
        state = state,
        paymentState = payment,
        studentName = authState.value.student?.displayName,
        onToggleMonth = viewModel::toggleMonthSelection,
        onSelectYear = viewModel::setFeesYear,
        onDueOnlyChange = viewModel::setFeesFilter,
        onClearSelection = viewModel::clearFeeSelection,
        onPay = viewModel::startFeePayment,
        onResultDismiss = viewModel::consumeFeePaymentState,
        onRetry = viewModel::loadFees
    )
}

/**
 * The payment gateway's page. Its return URL confirms the payment; back abandons the checkout.
 * Once the checkout URL is gone (confirming or abandoned) the screen closes back to Fees.
 */
@Composable
fun FeeCheckoutContent(viewModel: MainViewModel, leaveCheckout: () -> Unit, navController: NavHostController) {
    val payment by viewModel.feePaymentState.collectAsStateWithLifecycle()
    BackHandler(onBack = leaveCheckout)
    val url = payment.pendingCheckoutUrl
    if (url == null) {
        LaunchedEffect(Unit) {
            // leaveCheckout may have popped already; only this screen is closed.
            if (navController.currentDestination?.route == Screen.FeeCheckout.route) navController.popBackStack()
        }
        return
    }
    FeeCheckoutScreen(
        checkoutUrl = url,
        onReturn = { payment.tranId?.let(viewModel::confirmFeePayment) }
    )
}

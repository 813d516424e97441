package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.FeePayment
import com.dortavex.guardian.data.model.MonthlyFeeStatus
import com.dortavex.guardian.data.model.PaymentRecord
import java.util.Calendar

/**
 * Fee screen state. The derived values below are getters, so they are recomputed on every read.
 */
data class FeesUiState(
    val loading: Boolean = false,
    val fees: List<FeePayment> = emptyList(),
    val monthlyStatus: List<MonthlyFeeStatus> = emptyList(),
    val payments: List<PaymentRecord> = emptyList(),
    val totalPaid: Double = 0.0,
    val totalDue: Double = 0.0,
    val showDueOnly: Boolean = false,
    /** Month-year strings selected for payment. */
    val selectedMonths: Set<String> = emptySet(),
    val selectedYear: Int = currentYear(),
    val error: String? = null
) {
    /**
     * Rows with a null monthYear are never payable. Selected strings that match no row add
     * nothing.
     */
    private fun selectedPayable(): List<MonthlyFeeStatus> =
        monthlyStatus.filter { it.monthYear != null && it.monthYear in selectedMonths }

    /** Sum of the displayed dues of the selected months. */
    val selectedSubtotal: Double get() = selectedPayable().sumOf { it.displayDue }

    /** 2.5% SSL gateway charge, truncated to two decimals. */
    val selectedCharge: Double
        get() = (selectedSubtotal * SSL_CHARGE_RATE * 100).toLong() / 100.0

    /**
     * Subtotal 1001.0 gives a charge of 25.025, truncated to 25.02, so the total is 1026.02.
     */
    val selectedTotal: Double get() = selectedSubtotal + selectedCharge

    /**
     * Reads the calendar on each call, while the selectedYear default is fixed when the state is
     * created.
     */
    val isCurrentYear: Boolean get() = selectedYear == currentYear()

    /** Years that have payments, plus the current one, newest first. */
    val availableYears: List<Int>
        get() = (listOf(currentYear()) + payments.mapNotNull { it.year })
            .distinct().sortedDescending()

    /** Payment records for the selected year. */
    val yearPayments: List<PaymentRecord>
        get() = payments.filter { it.year == selectedYear }

    /** Total paid in the selected year. */
    val pastYearPaid: Double
        get() = yearPayments.sumOf { it.paid ?: it.amount ?: 0.0 }

    companion object {
        const val SSL_CHARGE_RATE = 0.025
        fun currentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)
    }
}

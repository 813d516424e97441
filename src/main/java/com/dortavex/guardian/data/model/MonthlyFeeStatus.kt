/*
 * Gson model for one month's fees whose computed properties reconcile two response shapes: the
 * nested payment object wins, then flat amount fields, then sums over the fee item lists.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

/**
 * Normalized monthly fee status.
 * Handles both API formats (payment object vs direct totalAmount/paidAmount/dueAmount).
 */
data class MonthlyFeeStatus(
    val month: String?,
    val year: Int?,
    @SerializedName("month_year") val monthYear: String?,
    val status: String?,
    val payment: MonthlyPayment?,
    @SerializedName("paid_fees") val paidFees: List<PaymentItem>?,
    @SerializedName("unpaid_fees") val unpaidFees: List<PaymentItem>?,
    @SerializedName("total_amount") val totalAmount: Double?,
    val discount: Double?,
    @SerializedName("paid_amount") val paidAmount: Double?,
    @SerializedName("due_amount") val dueAmount: Double?,
    @SerializedName("is_upcoming") val isUpcoming: Boolean? = false
) {
    /**
     * Case-insensitive; a null status counts as unpaid.
     */
    val isPaid: Boolean get() = status?.lowercase() == "paid"
    val isPayable: Boolean get() = !isPaid && displayDue > 0

    /**
     * Otherwise month and year joined by a space, missing parts left empty.
     */
    val displayTitle: String
        get() = monthYear ?: "${month ?: ""} ${year ?: ""}"

    /**
     * Null item amounts count as 0.
     */
    val displayTotal: Double
        get() = payment?.totalFees ?: totalAmount ?: (paidFees?.sumOf { it.amount ?: 0.0 } ?: 0.0) + (unpaidFees?.sumOf { it.amount ?: 0.0 } ?: 0.0)

    val displayDiscount: Double
        get() = payment?.discount ?: discount ?: 0.0

    val displayPaid: Double
        get() = payment?.paid ?: paidAmount ?: (paidFees?.sumOf { it.amount ?: 0.0 } ?: 0.0)

    /**
     * A sent dueAmount wins; else total 150, discount 10, paid 100 give 40, clamped at 0.
     */
    val displayDue: Double
        get() = dueAmount ?: (displayTotal - displayDiscount - displayPaid).coerceAtLeast(0.0)

    val paymentDate: String?
        get() = payment?.date
}

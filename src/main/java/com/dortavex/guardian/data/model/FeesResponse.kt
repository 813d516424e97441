/*
 * Holds the fee summary reply: paid and due totals plus per-month statuses and payment records,
 * each left null when Gson finds no matching key.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class FeesResponse(
    val success: Boolean?,
    @SerializedName("total_paid")      val totalPaid: Double?,
    @SerializedName("total_due")       val totalDue: Double?,
    @SerializedName("monthly_status")  val monthlyStatus: List<MonthlyFeeStatus>?,
    val payments: List<PaymentRecord>?
)

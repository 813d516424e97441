/*
 * Gson model of a payment record; its amounts take priority in MonthlyFeeStatus display values.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class MonthlyPayment(
    val id: Int?,
    @SerializedName("total_fees") val totalFees: Double?,
    val discount: Double?,
    val paid: Double?,
    val date: String?,
    val items: List<PaymentItem>?
)

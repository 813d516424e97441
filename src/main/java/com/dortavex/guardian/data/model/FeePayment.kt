/*
 * Models one fee payment record from JSON and derives display values by taking the first non-null
 * of overlapping fields, so records using different key names still yield a fee type, amount, paid
 * sum, balance and paid flag.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class FeePayment(
    val id: Int?,
    @SerializedName("fee_type")        val feeType: String?,
    @SerializedName("fee_type_name")   val feeTypeName: String?,
    val name: String?,
    val title: String?,
    val amount: Double?,
    @SerializedName("total_amount")    val totalAmount: Double?,
    @SerializedName("paid_amount")     val paidAmount: Double?,
    @SerializedName("amount_paid")     val amountPaid: Double?,
    val discount: Double?,
    val fine: Double?,
    @SerializedName("payment_date")    val paymentDate: String?,
    @SerializedName("due_date")        val dueDate: String?,
    val status: String?,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("transaction_id") val transactionId: String?,
    val remarks: String?,
    @SerializedName("created_at")      val createdAt: String?
) {
    val displayFeeType: String get() = feeTypeName ?: feeType ?: name ?: title ?: "Fee"
    val displayAmount: Double  get() = amount ?: totalAmount ?: 0.0
    val displayPaid: Double    get() = paidAmount ?: amountPaid ?: 0.0
    /**
     * Status is matched case-insensitively; failing that, balance decides, so a record with no
     * amount fields at all counts as paid because its balance is 0.
     */
    val isPaid: Boolean        get() = status?.lowercase() in listOf("paid", "complete", "completed") || balance <= 0
    /**
     * Clamped at zero: amount 500 with 700 paid gives 0, not -200.
     */
    val balance: Double        get() = maxOf(0.0, displayAmount - displayPaid)
}

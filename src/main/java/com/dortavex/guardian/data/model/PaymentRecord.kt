/*
 * One payment entry with amount, paid and discount sums, month or months, and line items; all
 * nullable.
 */
package com.dortavex.guardian.data.model

data class PaymentRecord(
    val id: Int?,
    val amount: Double?,
    val paid: Double?,
    val discount: Double?,
    val month: String?,
    val year: Int?,
    val months: List<String>?,
    val date: String?,
    val completed: Boolean?,
    val note: String?,
    val items: List<PaymentItem>?
)

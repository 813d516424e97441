/*
 * One named amount line within a payment record; both fields nullable.
 */
package com.dortavex.guardian.data.model

data class PaymentItem(
    val name: String?,
    val amount: Double?
)

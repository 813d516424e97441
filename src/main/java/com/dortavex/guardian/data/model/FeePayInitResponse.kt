/*
 * Holds the reply to starting a fee payment: gateway URL, transaction id, amount, charge, total
 * and months, all nullable.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class FeePayInitResponse(
    val success: Boolean?,
    val message: String?,
    @SerializedName("gateway_url")
    val gatewayUrl: String?,
    @SerializedName("tran_id")
    val tranId: String?,
    val amount: Double?,
    val charge: Double?,
    val total: Double?,
    val months: List<String>?
)

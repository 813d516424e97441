/*
 * Generic server reply with a success flag and optional message or error text.
 */
package com.dortavex.guardian.data.model

data class ApiResponse(
    val success: Boolean,
    val message: String?,
    val errors: String?,
)

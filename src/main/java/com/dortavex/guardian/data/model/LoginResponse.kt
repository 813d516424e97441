/*
 * Parsed login reply; only success is non-null, while token, student, message and errors may be
 * absent.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    @SerializedName("auth_token") val authToken: String?,
    val student: Student?,
    val message: String?,
    val errors: String?
)

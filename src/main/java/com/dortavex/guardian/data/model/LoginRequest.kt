/*
 * Login credentials; Gson writes studentId under the JSON key student_id.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("student_id") val studentId: String,
    val password: String
)

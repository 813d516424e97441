/*
 * Marks for one subject within a result; every field is nullable.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class ResultSubject(
    val name: String?,
    @SerializedName("full_marks") val fullMarks: Double?,
    val marks: Double?
)

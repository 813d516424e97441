/*
 * Gson model of a month's attendance totals plus per-day records; every field is nullable, so
 * missing JSON keys yield null.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class AttendanceResponse(
    val success: Boolean?,
    val month: String?,
    val year: String?,
    @SerializedName("total_days")
    val totalDays: Int?,
    @SerializedName("present_days")
    val presentDays: Int?,
    @SerializedName("absent_days")
    val absentDays: Int?,
    val attendance: List<AttendanceRecord>?,
)

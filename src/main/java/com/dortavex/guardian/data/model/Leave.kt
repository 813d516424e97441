/*
 * Holds one leave record parsed by Gson, where several fields are alternative JSON keys for the
 * same meaning. The computed properties pick the first non-null alternative, so screens can read
 * one value whichever key the server sent.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class Leave(
    val id: Int?,
    @SerializedName("leave_type") val leaveType: String?,
    val type: String?,
    val category: String?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("from_date") val fromDate: String?,
    val date: String?,
    @SerializedName("end_date") val endDate: String?,
    @SerializedName("to_date") val toDate: String?,
    val reason: String?,
    val description: String?,
    val status: String?,
    @SerializedName("approved_by") val approvedBy: String?,
    @SerializedName("applied_date") val appliedDate: String?,
    val remarks: String?,
    @SerializedName("student_name") val studentName: String?,
    val student: StudentRef?,
    @SerializedName("created_at") val createdAt: String?
) {
    /**
     * Tries leaveType, then type, then category, and falls back to "Leave", so the result is never
     * null.
     */
    val displayType: String
        get() = leaveType ?: type ?: category ?: "Leave"

    val displayStartDate: String?
        get() = startDate ?: fromDate ?: date

    val displayEndDate: String?
        get() = endDate ?: toDate

    val displayReason: String?
        get() = reason ?: description

    /**
     * Matching ignores case, so "DENIED" gives "Rejected". Any unlisted status is returned exactly
     * as sent, and a null status gives "Unknown".
     */
    val statusDisplay: String
        get() = when (status?.lowercase()) {
            "pending" -> "Pending"
            "approved" -> "Approved"
            "rejected", "denied" -> "Rejected"
            "cancelled" -> "Cancelled"
            else -> status ?: "Unknown"
        }
}

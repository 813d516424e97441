package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

/** A batch with its start and end dates. */
data class SessionBatch(
    val id: Int?,
    val name: String?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("end_date")   val endDate: String?
)

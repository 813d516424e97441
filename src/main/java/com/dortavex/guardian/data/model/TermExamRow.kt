/*
 * One exam's line within a term result, with Gson mapping snake_case JSON keys onto these fields;
 * any key absent from the JSON leaves its field null.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class TermExamRow(
    @SerializedName("exam_id") val examId: Int?,
    @SerializedName("exam_name") val examName: String?,
    @SerializedName("exam_type") val examType: String?,
    @SerializedName("is_final") val isFinal: Boolean?,
    @SerializedName("full_marks") val fullMarks: Double?,
    val marks: Double?,
    val carry: Double?,
    val counted: Double?,
    @SerializedName("counted_total") val countedTotal: Double?
)

/*
 * Gson-mapped record of one exam result, with per-subject marks, fee-lock details and grade
 * fields. Snake_case JSON keys map through @SerializedName. Every field is nullable, so a key
 * missing from the JSON leaves that field null. The computed getters turn those nulls into values
 * ready for display.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

/**
 * The getters never throw on null input. feeMonthLabel gives "" when feeMonth is null. displayGpa
 * is null only when both gradePoint and gpa are null.
 */
data class ResultItem(
    val id: Int?,
    @SerializedName("exam_id") val examId: Int?,
    @SerializedName("exam_name") val examName: String?,
    @SerializedName("term_name") val termName: String?,
    @SerializedName("exam_type") val examType: String?,
    @SerializedName("published_on") val publishedOn: String?,
    @SerializedName("subject_name") val subjectName: String?,
    @SerializedName("marks_obtained") val marksObtained: Double?,
    @SerializedName("total_marks") val totalMarks: Double?,
    val percentage: Double?,
    @SerializedName("grade_point") val gradePoint: Double?,
    val position: Int?,
    val note: String?,
    val subjects: List<ResultSubject>?,
    val locked: Boolean?,
    @SerializedName("fee_month") val feeMonth: String?,
    @SerializedName("lock_reason") val lockReason: String?,
    @SerializedName("due_amount") val dueAmount: Double?,
    val grade: String?,
    val gpa: Double?,
    val status: String?,
    @SerializedName("sheet_url") val sheetUrl: String?
) {
    /** True only when [locked] is explicitly true. */
    val isLocked: Boolean get() = locked == true

    /** Prefers grade_point, falling back to gpa. */
    val displayGpa: Double? get() = gradePoint ?: gpa

    /** Fee month with '/' replaced by spaces: "03/2026" → "03 2026". */
    val feeMonthLabel: String
        get() = (feeMonth ?: "").replace('/', ' ')
}

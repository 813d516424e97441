/*
 * One term's result as parsed by Gson, carrying lock details, score totals, grades and per-exam
 * rows; the getters below give non-null views over nullable fields.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class TermResultItem(
    val id: Int?,
    @SerializedName("term_id") val termId: Int?,
    @SerializedName("term_name") val termName: String?,
    val session: String?,
    @SerializedName("class_name") val className: String?,
    val position: Int?,
    val locked: Boolean?,
    @SerializedName("fee_month") val feeMonth: String?,
    @SerializedName("lock_reason") val lockReason: String?,
    @SerializedName("due_amount") val dueAmount: Double?,
    @SerializedName("marks_obtained") val marksObtained: Double?,
    @SerializedName("total_marks") val totalMarks: Double?,
    val percentage: Double?,
    @SerializedName("grade_point") val gradePoint: Double?,
    @SerializedName("letter_grade") val letterGrade: String?,
    val exams: List<TermExamRow>?,
    @SerializedName("sheet_url") val sheetUrl: String?
) {
    /**
     * A null locked value counts as unlocked.
     */
    val isLocked: Boolean get() = locked == true
    /**
     * A null exams list becomes empty.
     */
    val rows: List<TermExamRow> get() = exams ?: emptyList()
    /**
     * Skips rows without an exam id and merges repeats, so ids 3, null, 3 give {3}; rebuilt on
     * each access.
     */
    val examIds: Set<Int> get() = rows.mapNotNull { it.examId }.toSet()
}

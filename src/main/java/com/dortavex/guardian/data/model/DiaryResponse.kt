/*
 * Wraps a nullable success flag and a nullable list of DiaryTask entries.
 */
package com.dortavex.guardian.data.model

data class DiaryResponse(
    val success: Boolean?,
    val data: List<DiaryTask>?
)

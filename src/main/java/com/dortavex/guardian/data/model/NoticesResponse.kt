/*
 * Wraps a notices reply with a success flag; either field may be null.
 */
package com.dortavex.guardian.data.model

data class NoticesResponse(
    val success: Boolean?,
    val notices: List<Notice>?
)

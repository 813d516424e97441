package com.dortavex.guardian

/**
 * Deep-link target opened from a notification.
 *
 * `screen` is the route key of the screen to open; `studentDbId` optionally
 * selects the student it applies to.
 */
data class DeepLink(
    val screen: String,
    val studentDbId: Int?
)

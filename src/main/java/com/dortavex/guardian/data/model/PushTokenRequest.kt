/*
 * Body carrying a push token; platform defaults to "android" unless given.
 */
package com.dortavex.guardian.data.model

data class PushTokenRequest(
    val token: String,
    val platform: String = "android"
)

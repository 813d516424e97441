/*
 * Gson model of an available app release; only versionCode is non-nullable, so the force-update
 * flag may be absent.
 */
package com.dortavex.guardian.data.model

import com.google.gson.annotations.SerializedName

data class AppVersionInfo(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    val changelog: String?,
    @SerializedName("force_update") val forceUpdate: Boolean?,
)

/*
 * Suspends on the supplied upload callback, then maps its result into three Compose states that
 * the profile screen observes.
 */
package com.dortavex.guardian.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dortavex.guardian.data.repository.Result

/** Uploads the chosen profile photo and pushes the outcome back to the screen state. */
suspend fun uploadProfilePhoto(
    onUploadPhoto: suspend (Uri) -> Result<String>,
    uri: Uri,
    uploadMsg: MutableState<String?>,
    uploadSuccess: MutableState<Boolean>,
    isUploading: MutableState<Boolean>
) {
    // Success shows the returned string as the message, and Error shows its message; any other
    // Result subtype leaves all three states unchanged, including isUploading.
    when (val result = onUploadPhoto(uri)) {
        is Result.Success -> {
            uploadMsg.value = result.data
            uploadSuccess.value = true
            isUploading.value = false
        }
        is Result.Error -> {
            uploadMsg.value = result.message
            uploadSuccess.value = false
            isUploading.value = false
        }
        else -> Unit
    }
}

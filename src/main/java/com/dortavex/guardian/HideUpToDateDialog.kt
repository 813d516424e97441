/*
 * When invoked as a callback, clears the flag that shows the up-to-date dialog.
 */
package com.dortavex.guardian

import androidx.compose.runtime.MutableState

class HideUpToDateDialog(
    private val showUpToDateDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showUpToDateDialog.value = false
    }
}

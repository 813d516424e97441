/*
 * Callable that only clears the shared confirmation flag and never runs a removal.
 */
package com.dortavex.guardian.ui.components

import androidx.compose.runtime.MutableState

class ChildAvatarChipDismissConfirm(
    private val showRemoveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirm.value = false
    }
}

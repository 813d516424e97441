/*
 * Callable that clears the shared confirmation flag and then runs the removal callback.
 */
package com.dortavex.guardian.ui.components

import androidx.compose.runtime.MutableState

class ChildAvatarChipConfirmRemove(
    private val onRemove: () -> Unit,
    private val showRemoveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before onRemove, so it is reset even if onRemove throws.
        showRemoveConfirm.value = false; onRemove()
    }
}

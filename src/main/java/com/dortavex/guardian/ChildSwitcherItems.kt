/*
 * Builds the drawer's child-account list as lazy-list content: one avatar chip for each account in
 * the current auth state, then a trailing add-child chip. Choosing a different child closes the
 * drawer and asks the view model to switch the active child. The add chip closes the drawer and
 * sets the flag that shows the add-child sheet.
 */
package com.dortavex.guardian

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dortavex.guardian.ui.components.AddChildChip
import com.dortavex.guardian.ui.components.ChildAvatarChip
import com.dortavex.guardian.viewmodel.AuthUiState
import com.dortavex.guardian.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChildSwitcherItems(
    private val authState: State<AuthUiState>,
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val drawerState: DrawerState,
    private val showAddChildSheet: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(
            authState.value.allAccounts,
            key = { it.studentDbId }
        ) { child ->
            val isSelected = authState.value.activeStudentDbId?.let { child.studentDbId == it } ?: false
            ChildAvatarChip(
                child,
                isSelected,
                {
                    // Tapping the child that is already selected neither closes the drawer nor
                    // switches.
                    if (!isSelected) {
                        scope.launch { drawerState.close() }
                        authViewModel.switchChild(child.studentDbId)
                    }
                },
                { authViewModel.removeChild(child.studentDbId) }
            )
        }
        lazyListScope.item {
            AddChildChip(
                onClick = {
                    scope.launch { drawerState.close() }
                    showAddChildSheet.value = true
                }
            )
        }
    }
}

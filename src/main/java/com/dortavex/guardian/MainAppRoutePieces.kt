package com.dortavex.guardian

import androidx.compose.runtime.State
import com.dortavex.guardian.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

/** The leave list's LaunchedEffect block: loads only while a child is selected. */
class LeaveLaunchedEffect(
    private val mainViewModel: MainViewModel,
    private val activeChildId: State<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activeChildId.value != null) mainViewModel.loadLeaves()
    }
}

/** The leave list's refresh and retry action. */
class LeaveScreenAction(private val mainViewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        mainViewModel.loadLeaves()
    }
}

/*
 * Loads attendance through the view model, but only when a child id is currently set.
 */
package com.dortavex.guardian

import androidx.compose.runtime.State
import com.dortavex.guardian.viewmodel.MainViewModel

suspend fun attendanceLoadEffect(mainViewModel: MainViewModel, activeChildId: State<Int?>) {
    if (activeChildId.value != null) {
        mainViewModel.loadAttendance()
    }
}

/*
 * Wraps the attendance load as a plain no-argument callback object.
 */
package com.dortavex.guardian

import com.dortavex.guardian.viewmodel.MainViewModel

class LoadAttendanceAction(private val mainViewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        mainViewModel.loadAttendance()
    }
}

/*
 * Returns a new observable Boolean holder, starting false, each time it is invoked.
 */
package com.dortavex.guardian.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AddChildPasswordVisibleStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}

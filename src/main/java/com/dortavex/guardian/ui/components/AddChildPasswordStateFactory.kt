/*
 * Returns a new observable string holder, starting empty, each time it is invoked.
 */
package com.dortavex.guardian.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AddChildPasswordStateFactory : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}

/*
 * Binds a child id to a suspend block so run only needs the scope.
 */
package com.dortavex.guardian.viewmodel

import kotlinx.coroutines.CoroutineScope

internal class LaunchLoadBlock(
    private val block: suspend (CoroutineScope, Int?) -> Unit,
    private val child: Int?
) {
    suspend fun run(scope: CoroutineScope) {
        block(scope, child)
    }
}

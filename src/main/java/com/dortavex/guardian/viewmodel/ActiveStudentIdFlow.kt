/*
 * Maps an AccountStore flow to active student ids by wrapping the downstream collector in
 * ActiveStudentIdCollector, one id per store emission.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.AccountStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveStudentIdFlow(
    private val source: Flow<AccountStore>
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(ActiveStudentIdCollector(collector))
    }
}

/*
 * Adapts an Int? collector to take AccountStore values, forwarding the active account's
 * studentDbId, or null when there is no active account.
 */
package com.dortavex.guardian.viewmodel

import com.dortavex.guardian.data.model.AccountStore
import kotlinx.coroutines.flow.FlowCollector

internal class ActiveStudentIdCollector(
    private val collector: FlowCollector<Int?>
) : FlowCollector<AccountStore> {
    override suspend fun emit(value: AccountStore) {
        collector.emit(value.activeAccount?.studentDbId)
    }
}

/*
 * Holds the saved child accounts and which one is active.
 */
package com.dortavex.guardian.data.model

data class AccountStore(
    val accounts: List<ChildAccount> = emptyList(),
    val activeIndex: Int = 0,
) {
    /**
     * An out-of-range index yields null.
     */
    val activeAccount: ChildAccount? get() = accounts.getOrNull(activeIndex)
    val hasMultiple: Boolean get() = accounts.size > 1
}

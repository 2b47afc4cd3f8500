/*
 * One volatile flag, written through setEnableAutoLogging and readable from any thread without a
 * lock.
 */
package com.taptap.sdk.db.event.iap

/** The switch for logging the store's purchases as events; the store's billing is not part of this piece. */
internal object InAppPurchaseManager {
    @Volatile
    var isAutoLoggingEnabled = false
        private set

    fun setEnableAutoLogging(enable: Boolean) {
        isAutoLoggingEnabled = enable
    }
}

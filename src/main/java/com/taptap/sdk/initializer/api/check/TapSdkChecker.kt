/*
 * Reports whether TapTapSdk.init has run, logging an error on every call where it has not, so
 * callers can return early without throwing.
 */
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger

object TapSdkChecker {
    fun checkInitialize(): Boolean {
        if (!TapTapSdk.isInitialized) TapLogger.loge("TapTapSdk", "TapTapSdk.init has not been called")
        return TapTapSdk.isInitialized
    }
}

package com.taptap.sdk.compliance.internal

/**
 * Every listener gets the same code and extra; extra may be null.
 */
internal suspend fun dispatchComplianceMessage(code: Int, extra: Map<String, Any>? = null) {
    // iterate over a copy so callbacks may be added or removed while dispatching
    TapComplianceInternal.complianceCallbacks.toTypedArray().forEach {
        it.onComplianceResult(code, extra)
    }
}

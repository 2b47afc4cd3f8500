/*
 * Listeners are held in TapComplianceInternal.complianceCallbacks; extra is null when a code
 * carries no details, as with 500.
 */
package com.taptap.sdk.compliance

/** A listener of the compliance results: 500 may play, 1100 age refused, 1200 error, 9002 closed. */
fun interface TapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}

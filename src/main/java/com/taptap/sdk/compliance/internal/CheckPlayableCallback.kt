/*
 * Turns a playability result into compliance messages. A true flag passes the detail to the
 * unlimited-age handler, and a false flag posts code 500. On failure the caller gets the error,
 * and code 1200 is posted with a network-error description.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class CheckPlayableCallback(
    private val bindCallback: TapTapCallback<Any?>?
) : TapTapCallback<Pair<Boolean, CheckPlayResult>> {

    override fun onSuccess(result: Pair<Boolean, CheckPlayResult>) {
        if (result.first) {
            TapComplianceInternal.handleUnlimitedAge(result.second)
        } else {
            TapComplianceInternal.notifyMessageInternal(500)
        }
        // Success with null is reported whether or not play is allowed; the outcome travels
        // through the message codes.
        bindCallback?.onSuccess(null)
    }

    override fun onFail(exception: TapTapException) {
        bindCallback?.onFail(exception)
        TapComplianceInternal.notifyMessageInternal(
            1200, mapOf("description" to "网络异常，请稍后重试")
        )
    }
}

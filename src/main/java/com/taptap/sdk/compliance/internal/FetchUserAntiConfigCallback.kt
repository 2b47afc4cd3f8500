/*
 * Applies a fetched per-user anti-addiction config to an identity verification state before
 * passing that state on. It fills in the age limit, sets the heartbeat interval and a fresh
 * session id, then lets the age check choose between success and failure. A failed fetch posts
 * code 1200 with a network-error description and forwards the error.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.getRandomString
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class FetchUserAntiConfigCallback(
    private val verifyState: IdentityVerifyState, private val callback: TapTapCallback<IdentityVerifyState>
) : TapTapCallback<UserAntiConfig> {
    override fun onSuccess(result: UserAntiConfig) {
        result.realNameState?.ageLimit?.run {
            // A limit of 8 is kept as 8. A limit of -1 becomes 110 if isAdult is true, and 100
            // otherwise, including when isAdult is null.
            verifyState.ageLimit = if (this > -1) this else if (result.realNameState?.isAdult == true) 110 else 100
            // The interval defaults to 120 when the anti-addiction section or its interval is
            // absent.
            TimingModel.timingInterval = result.antiAddiction?.policyHeartbeatInterval ?: 120
            PlayLogModel.sessionId = getRandomString(32)  //重置本次游戏的session_id
            // A missing ageCheckResult or a null allow counts as not allowed, so code 1100 is
            // posted and the callback fails.
            if (result.ageCheckResult?.allow == true) {
                callback.onSuccess(verifyState)
            } else {
                TapComplianceInternal.notifyMessageInternal(1100)
                callback.onFail(TapTapException("age check result: not allow"))
            }
        }
    }

    override fun onFail(exception: TapTapException) {
        TapComplianceInternal.notifyMessageInternal(
            1200, mapOf("description" to "网络异常，请稍后重试")
        )
        callback.onFail(exception)
    }
}

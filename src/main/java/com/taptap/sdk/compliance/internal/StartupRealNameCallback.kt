/*
 * Handles the startup real-name config fetch, dismissing the loading UI first in both outcomes.
 * Success goes on to check the user's identification for the activity. Failure logs the error and
 * posts code 1200 with an invalid-config description.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

class StartupRealNameCallback(val activity: Activity) : TapTapCallback<RealNameConfig?> {
    override fun onSuccess(result: RealNameConfig?) {
        ComplianceUIHelper.dismissLoading()
        // The fetched config is only logged here and is not passed on.
        TapComplianceInternal.checkUserIdentification(activity)
        logInfo("fetchRealNameConfig success: result=$result")
    }

    override fun onFail(exception: TapTapException) {
        ComplianceUIHelper.dismissLoading()
        logError("fetchRealNameConfig fail: cause ${exception.message}", exception)
        TapComplianceInternal.notifyMessageInternal(
            1200, mapOf("description" to "应用配置参数无效")
        )
    }
}

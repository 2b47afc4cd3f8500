/*
 * Reacts to each step of the real-name authorization flow started from an activity. Manual entry
 * opens the real-name dialog, success marks first use and binds the user with the returned token,
 * and review opens the under-review dialog. Closing posts code 9002, and cancelling clears the
 * running flag and tracks a cancel event.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.ComplianceAuthorizationCallback
import com.taptap.sdk.compliance.bean.IdentityVerifyState

internal class FastAuthCallback(
    private val activity: Activity,
    private val isManuallyEnable: Boolean,
) : ComplianceAuthorizationCallback {
    /**
     * isFallback is not used; the dialog opens the same way either way.
     */
    override fun goToRealNameManual(isFallback: Boolean) {
        TapComplianceInternal.showRealNameDialog(activity)
        TapComplianceInternal.isManuallyVerify = isManuallyEnable // 是否直接进入高级手动实名
    }

    override fun onRealNameSuccess(identifyState: IdentityVerifyState) {
        TapComplianceInternal.isFirstUseTapRealName = true
        TapComplianceInternal.bindUser(identifyState.accessToken)
    }

    override fun goToUnderReview() {
        TapComplianceInternal.showUnderReviewDialog(activity)
    }

    override fun onCloseRealName() {
        TapComplianceInternal.notifyMessageInternal(9002)
    }

    override fun onCancel() {
        TapComplianceInternal.isRunning = false
        // The verify type depends on isManuallyVerify, which goToRealNameManual sets from
        // isManuallyEnable.
        ComplianceTracker.trackCancel(
            "startup",
            TapComplianceInternal.currentSessionId,
            mapOf(
                "identity_verify_type" to if (TapComplianceInternal.isManuallyVerify) "manual_verify"
                else "fast_verify"
            )
        )
    }
}

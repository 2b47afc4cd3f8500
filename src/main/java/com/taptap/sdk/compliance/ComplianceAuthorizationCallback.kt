/*
 * Each method ends one path of the authorization; isFallback is false when the user chose manual
 * entry and true after a failed attempt.
 */
package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

/** The outcomes of the real-name authorization. */
interface ComplianceAuthorizationCallback {
    fun goToRealNameManual(isFallback: Boolean)

    fun onRealNameSuccess(identifyState: IdentityVerifyState)

    fun goToUnderReview()

    fun onCloseRealName()

    fun onCancel()
}

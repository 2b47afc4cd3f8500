/*
 * Handles the result of binding a user. On success it stores the returned age limit and access
 * token under the current user id, then runs the playability check. On failure it only forwards
 * the error.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserInfo
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class BindUserCallback(
    private val bindCallback: TapTapCallback<Any?>?
) : TapTapCallback<IdentityVerifyState> {
    override fun onSuccess(result: IdentityVerifyState) {
        UserModel.updateCurrentUserInfo(
            UserInfo(
                userId = TapComplianceInternal.userId,
                ageLimit = result.ageLimit,
                accessToken = result.accessToken
            )
        )
        // bindCallback is not answered here on success; it is handed to checkPlayable, which runs
        // after the user info has been updated.
        TapComplianceInternal.checkPlayable(bindCallback)
    }

    override fun onFail(exception: TapTapException) {
        bindCallback?.onFail(exception)
    }
}

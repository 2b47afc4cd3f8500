/*
 * Sends a payment amount to the anti-addiction payment-submit endpoint as a JSON POST that carries
 * the user id and an access-token header, then enqueues the call and reports the JSON result or
 * the failure to the callback on the main thread.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

internal suspend fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>) {
    val params = JSONObject()
    params.put("amount", amount)

    val request = netApi.postJson("anti-addiction/v1/payment-submit")
    // every request body carries the current user id
    val postBody = JSONObject(params.toString())
    postBody.put("user_identifier", TapComplianceInternal.userId)
    request.addBody(postBody)
    // With no current user, the token header is sent as an empty string rather than left out.
    val param = request.addHeader("X-TAP-Anti-Addiction-Token", UserModel.currentUser?.accessToken ?: "")
    val call = TapHttpCall<JsonElement>(
        param,
        TapHttpParser.SdkDefaultParser<JsonElement> { it },
        TapHttpRetry.SdkDefault(param.backoffHandler)
    )
    call.enqueueResult()
        .onSuccess {
            dispatchMain { callback.onSuccess(it) }
        }
        .onFailure {
            // A failure that is not already a TapTapException is wrapped in one, using its message
            // or an empty string.
            dispatchMain { callback.onFail(it as? TapTapException ?: TapTapException(it.message ?: "")) }
        }
}

/*
 * Writes each login step as one info log line under a single tag. The line holds the action, the
 * function name, the session id and any extra fields.
 */
package com.taptap.sdk.login.internal

import com.taptap.sdk.kit.internal.TapLogger

internal object LoginTracker {
    private const val TAG = "TapLoginTracker"

    fun trackFuncStart(funcName: String, sessionId: String) = track("start", funcName, sessionId, emptyMap())

    fun trackSuccess(funcName: String, sessionId: String, loginType: Map<String, String>) =
        track("success", funcName, sessionId, loginType)

    fun trackCancel(funcName: String, sessionId: String, loginType: Map<String, String>) =
        track("cancel", funcName, sessionId, loginType)

    fun trackFail(funcName: String, sessionId: String, loginType: Map<String, String>, errorCode: Int, errorMessage: String?) =
        track("fail", funcName, sessionId, loginType + mapOf("error_code" to errorCode, "error_msg" to errorMessage))

    /**
     * Logs trackInfo as it is, with no session id.
     */
    fun trackAuthCode(trackInfo: String) = TapLogger.logi(TAG, "authorization_code $trackInfo")

    private fun track(action: String, funcName: String, sessionId: String, extra: Map<String, Any?>) =
        TapLogger.logi(TAG, "$action $funcName session_id=$sessionId $extra")
}

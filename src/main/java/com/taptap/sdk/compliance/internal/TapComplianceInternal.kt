/*
 * Runs the anti-addiction check for one user id. startup fetches the real-name config. The user is
 * then bound from a token saved on this device, or verified through the login's age-range
 * authorization or a name and ID form, and checkPlayable asks the server whether play is allowed.
 * Every request goes through fetch, which decodes the JSON answer into the callback's type on a
 * main-thread scope. The callback classes share userId, the session id, the flags and canPlay, and
 * outcomes reach the listeners as codes through notifyMessageInternal.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.TapComplianceCallback
import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.getRandomString
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.ui.LoginToastHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal object TapComplianceInternal {
    /**
     * fastAuthorize requests this scope and ComplianceServiceImpl hands it out, so both always
     * name the same one.
     */
    const val AGE_RANGE_SCOPE = "age_range"

    /** Answers and messages come on the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Iteration works on a snapshot, so adding or removing a listener while messages are delivered
     * never throws ConcurrentModificationException.
     */
    val complianceCallbacks = CopyOnWriteArrayList<TapComplianceCallback>()
    /**
     * Empty until startup; every userRequest body sends it as user_identifier.
     */
    var userId = ""
        private set
    /**
     * A fresh 32-character id of letters and digits on each startup call.
     */
    var currentSessionId = ""
        private set
    var isRunning = false
    var isManuallyVerify = false
    var isFirstUseTapRealName = false
    /**
     * Taken from the last play-check answer by handleUnlimitedAge; only this object can change it.
     */
    var canPlay = false
        private set

    /** A play-log heartbeat every TimingModel.timingInterval seconds while the app is in the foreground. */
    val appLifecycleCallback = object : TapActivityLifecycleTracker.AppLifecycleCallback {
        // The running heartbeat loop, kept so that each foreground replaces it instead of adding a
        // second loop.
        private var heartbeat: Job? = null

        override fun onForeground() {
            // Cancels a loop left from an earlier foreground, so at most one loop posts at a time.
            heartbeat?.cancel()
            heartbeat = scope.launch {
                while (isActive) {
                    // PlayLogModel.sessionId and the user's token are read anew on each pass, so a
                    // change takes effect at the next heartbeat.
                    val body = JSONObject().put("session_id", PlayLogModel.sessionId)
                    // fetch launches its own coroutine in scope, so cancelling the loop does not
                    // stop a request already sent; a failure is only logged, and the loop tries
                    // again after the delay.
                    fetch(userRequest("anti-addiction/v1/play-log", body), object : TapTapCallback<JsonObject> {
                        override fun onSuccess(result: JsonObject) {}

                        override fun onFail(exception: TapTapException) = logError("play log failed", exception)
                    })
                    // The interval is read on each pass; with the default of 120 the loop waits
                    // 120000 ms, and a cancel during the delay ends the loop there.
                    delay(TimingModel.timingInterval * 1000L)
                }
            }
        }

        override fun onBackground() {
            heartbeat?.cancel()
        }
    }

    /** Starts the check of [userId]: the listeners in complianceCallbacks get its outcome. */
    fun startup(activity: Activity, userId: String) {
        // Stored first because later requests read userId through userRequest.
        this.userId = userId
        currentSessionId = getRandomString(32)
        isRunning = true
        ComplianceUIHelper.showLoading(activity)
        // sdkOptions is lateinit, so calling startup before TapTapSdk.init throws
        // UninitializedPropertyAccessException.
        val clientId = TapTapSdk.sdkOptions.clientId
        fetch(netApi.get("anti-addiction/v1/real-name-config?client_id=$clientId"), StartupRealNameCallback(activity))
    }

    /** A user verified on this device before is bound at once; others are offered the authorization. */
    fun checkUserIdentification(activity: Activity) {
        // A token that UserModel saved for this exact userId skips the dialog and binds at once.
        val verifiedToken = UserModel.verifiedToken(userId)
        if (verifiedToken != null) {
            bindUser(verifiedToken)
            return
        }
        // One callback built with false serves the authorization and close buttons. The manual
        // button builds one with true and calls goToRealNameManual(false), marking manual entry as
        // chosen, not as a fallback.
        val callback = FastAuthCallback(activity, false)
        ComplianceUIHelper.showFastAuthDialog(
            activity,
            onTapAuth = { fastAuthorize(activity, callback) },
            onManual = { FastAuthCallback(activity, true).goToRealNameManual(false) },
            onClose = { callback.onCloseRealName() },
        )
    }

    private fun fastAuthorize(activity: Activity, callback: FastAuthCallback) {
        // A granted token's kid is posted to fast-verify. A failed authorization falls back to the
        // manual form with isFallback true, and a cancel is passed on.
        LoginManager.authWithScope(activity, arrayOf(AGE_RANGE_SCOPE), false, object : TapTapCallback<AccessToken> {
            override fun onSuccess(result: AccessToken) =
                verify(activity, userRequest("anti-addiction/v1/fast-verify", JSONObject().put("kid", result.kid)), callback)

            override fun onFail(exception: TapTapException) = callback.goToRealNameManual(true)

            override fun onCancel() = callback.onCancel()
        })
    }

    /**
     * The trimmed name and ID number are posted to manual-verify. Both buttons read
     * isManuallyVerify when pressed, not when the dialog opened.
     */
    fun showRealNameDialog(activity: Activity) {
        ComplianceUIHelper.showRealNameDialog(
            activity,
            onCancel = { FastAuthCallback(activity, isManuallyVerify).onCancel() },
            onSubmit = { name, idCard ->
                val body = JSONObject().put("name", name).put("id_card", idCard)
                verify(activity, userRequest("anti-addiction/v1/manual-verify", body), FastAuthCallback(activity, isManuallyVerify))
            },
        )
    }

    private fun verify(activity: Activity, param: TapHttpParam, callback: FastAuthCallback) {
        fetch(param, object : TapTapCallback<IdentityVerifyState> {
            // State 0 binds the user, 1 shows the under-review path, and any other value, such as
            // 2, reopens the manual form as a fallback.
            override fun onSuccess(result: IdentityVerifyState) = when (result.state) {
                0 -> callback.onRealNameSuccess(result)
                1 -> callback.goToUnderReview()
                else -> callback.goToRealNameManual(true)
            }

            override fun onFail(exception: TapTapException) {
                // The error text is shown as a toast before the manual form reopens.
                LoginToastHelper.showToast(activity, exception.message ?: "")
                callback.goToRealNameManual(true)
            }
        })
    }

    fun showUnderReviewDialog(activity: Activity) = ComplianceUIHelper.showUnderReviewDialog(activity)

    /**
     * The state takes the defaults, state 0 and age limit -1. The token is passed explicitly for
     * the header because userRequest would otherwise use currentUser's token, which may not be set
     * yet.
     */
    fun bindUser(accessToken: String) {
        val verifyState = IdentityVerifyState(accessToken = accessToken)
        fetch(
            userRequest("anti-addiction/v1/user-config", token = accessToken),
            FetchUserAntiConfigCallback(verifyState, BindUserCallback(null)),
        )
    }

    fun checkPlayable(bindCallback: TapTapCallback<Any?>?) {
        val callback = CheckPlayableCallback(bindCallback)
        // -1 when no user is current, which counts as limited.
        val ageLimit = UserModel.currentUser?.ageLimit ?: -1
        // 100 stands for a minor whose age the server did not give.
        val unlimitedAge = ageLimit >= 18 && ageLimit != 100
        // The local age verdict is paired with the server's answer, and CheckPlayableCallback
        // receives both.
        fetch(userRequest("anti-addiction/v1/play-check"), object : TapTapCallback<CheckPlayResult> {
            override fun onSuccess(result: CheckPlayResult) = callback.onSuccess(unlimitedAge to result)

            override fun onFail(exception: TapTapException) = callback.onFail(exception)
        })
    }

    fun handleUnlimitedAge(result: CheckPlayResult) {
        // Set before the launch that follows, and both launches go to the main scope in this
        // order, followed by the 500 message.
        canPlay = result.canPlay
        scope.launch { registerAppLifecycleIfCanPlay() }
        notifyMessageInternal(500)
    }

    fun notifyMessageInternal(code: Int, extra: Map<String, Any>? = null) {
        // Always delivered through a launch, so listeners hear the code on the main thread, never
        // inside the caller's own call.
        scope.launch { dispatchComplianceMessage(code, extra) }
    }

    /**
     * Adds user_identifier to the given body and sets the token header. The token defaults to the
     * current user's, and an empty header value is sent when there is none. The default body is a
     * fresh JSONObject for each call.
     */
    private fun userRequest(path: String, body: JSONObject = JSONObject(), token: String? = UserModel.currentUser?.accessToken) =
        netApi.postJson(path)
            .addBody(body.put("user_identifier", userId))
            .addHeader("X-TAP-Anti-Addiction-Token", token ?: "")

    /**
     * Inline and reified so the parser can decode into T; callbacks run on the main thread, and
     * any failure that is not a TapTapException is wrapped with its message, so callbacks only
     * ever get a TapTapException.
     */
    private inline fun <reified T> fetch(param: TapHttpParam, callback: TapTapCallback<T>) {
        val parser = TapHttpParser.SdkDefaultParser { json -> json?.let { TapJson.json.decodeFromJsonElement<T>(it) } }
        scope.launch {
            // Retries follow param.backoffHandler, which is TapHttpBackoff.Default unless
            // retryBackoff replaced it.
            TapHttpCall(param, parser, TapHttpRetry.SdkDefault(param.backoffHandler)).enqueueResult()
                .onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onFail(it as? TapTapException ?: TapTapException(it.message ?: "")) }
        }
    }
}

/**
 * Registered by TapTapSdk.init, so other parts can get the scope through ComplianceService.
 */
internal object ComplianceServiceImpl : ComplianceService {
    override fun getAgeRangeScope() = TapComplianceInternal.AGE_RANGE_SCOPE
}

internal object ComplianceTracker {
    /**
     * Only writes an info log line with the session id and extras; nothing is sent.
     */
    fun trackCancel(funcName: String, sessionId: String, extra: Map<String, String>) =
        TapLogger.logi("TapComplianceTracker", "cancel $funcName session_id=$sessionId $extra")
}

/** The compliance server of the region. */
internal val netApi: TapHttp
    get() = TapHttp.newBuilder("TapCompliance", "4.5.4")
        .domain(if (TapTapSdk.sdkOptions.region == 0) "compliance.tapapis.cn" else "compliance.tapapis.com")
        .build()

internal fun logInfo(message: String) = TapLogger.logi("TapCompliance", message)

/**
 * When exception is null, TapLogger.loge logs the message alone.
 */
internal fun logError(message: String, exception: Throwable? = null) = TapLogger.loge("TapCompliance", message, exception)

/*
 * Runs the TapTap login and authorization flow as a singleton. init stores the client id and
 * region, builds the network client, and tries to turn a refreshed token into a stored account.
 * loginWithScope and authWithScope each keep one pending callback, build a LoginRequest with a
 * random state, and start the login activity. The activity reports back through
 * handleLoginResponse, which checks the state and then either exchanges a code for a token or uses
 * a token directly. For logins it also fetches the profile before storing the account.
 * notifyCancel and notifyFail send the outcome to the auth or login callback according to
 * request.isAuth, then clear that callback so a new request can start.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.webkit.CookieManager
import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.StringExtKt
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.R
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.bean.Profile
import com.taptap.sdk.login.internal.handlers.web.WebLoginFragment
import com.taptap.sdk.login.internal.net.HttpCallback
import com.taptap.sdk.login.internal.net.NetworkClient
import com.taptap.sdk.login.internal.ui.LoginToastHelper
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import org.json.JSONObject
import java.util.UUID

internal object LoginManager {
    /**
     * Holds the pending login callback. While it is non-null, loginWithScope rejects new calls.
     * Success, cancel and fail all set it back to null.
     */
    internal var loginCallback: TapTapCallback<TapTapAccount>? = null
    /**
     * The auth counterpart of loginCallback, with the same single-request rule enforced by
     * authWithScope.
     */
    private var authCallback: TapTapCallback<AccessToken>? = null
    /**
     * Created once by init. Reading it before init throws because it is lateinit.
     */
    lateinit var networkClient: NetworkClient
        private set
    private var isInitialized = false
    lateinit var clientId: String
        private set
    /**
     * getWebUrl maps 0 to the first host of a pair and any other value to the second.
     */
    var regionType: Int = 0
        private set
    internal var currentLoginEntrance: LoginEntrance = LoginEntrance.WEB
    /**
     * Set to true while a code or token is being processed asynchronously. This keeps
     * onActivityDestroy from reporting a cancel during that work. The success, cancel and fail
     * paths reset it.
     */
    internal var isHandlingResponse: Boolean = false

    /**
     * Resolved through injectOrNull. When it is null, or returns no scope, logins send only the
     * caller's scopes.
     */
    private val complianceService: ComplianceService? by ServiceManagerComponent.injectOrNull()

    private fun startLoginProcess(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        isAuth: Boolean
    ) {
        val requestedScope = scopes.toMutableList()
        // Only logins get the compliance scope, and only if it is not already present. For
        // example, ["public_profile"] with age scope "x" becomes ["public_profile","x"], while
        // ["x"] stays unchanged.
        if (!isAuth) {
            val requiredScope = complianceService?.getAgeRangeScope()
            if (requiredScope != null
                && !requestedScope.contains(requiredScope)
            ) {
                requestedScope.add(requiredScope)
            }
        }

        // handleLoginResponse rejects any response whose id differs from this state, which ties
        // each response to the request that started it.
        val state = UUID.randomUUID().toString()

        val request = LoginRequest(
            state = state,
            clientId = clientId,
            requestedScope = requestedScope.toTypedArray(),
            version = "4.5.4",
            info = generateInfo(activity, isPreApproved, requestedScope),
            trackInfo = generateTrackInfo(requestedScope),
            regionType = regionType,
            preapproved = isPreApproved,
            isAuth = isAuth
        )

        LoginActivityImpl.startLoginActivity(activity, request)
    }

    fun init(clientId: String, regionType: Int) {
        // A second init call keeps the first clientId and regionType, even if the arguments
        // differ.
        if (isInitialized) {
            TapLogger.logd(TAG, "LoginManager is already initialized, do not init again")
            return
        }

        AccountManager.init()
        this.clientId = clientId
        this.regionType = regionType
        this.networkClient = NetworkClient(clientId, regionType)
        // On a refreshed token, the profile is fetched and the stored account is replaced.
        // Failures at either step are ignored and leave AccountManager as it was.
        networkClient.refreshToken({ token ->
            networkClient.fetchProfile(token, object : HttpCallback<Profile>() {
                override fun onSuccess(result: Profile) {
                    AccountManager.setAccount(
                        TapTapAccount(
                            token,
                            result.openId,
                            result.unionId,
                            result.name,
                            result.avatar,
                            result.email
                        )
                    )
                }

                override fun onFail(exception: TapTapException) {
                }
            })
        }, { })

        // Set once the refresh has been launched, without waiting for it to finish, so the login
        // calls can run before the cached account is restored.
        isInitialized = true
    }

    fun authWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean,
        callback: TapTapCallback<AccessToken>
    ) {
        assertInitialized()
        // Only one auth request may be pending. A concurrent call fails at once without disturbing
        // the first.
        if (authCallback != null) {
            callback.onFail(TapTapException("Another auth request is in progress"))
            return
        }

        authCallback = callback
        // A new session id is created before startLoginProcess because generateInfo and
        // generateTrackInfo embed getSessionId().
        currentSessionId = StringExtKt.generateSessionId()
        startLoginProcess(activity, scopes, isPreApproved, true)
    }

    @JvmOverloads
    fun loginWithScope(
        activity: Activity,
        scopes: Array<String>,
        isPreApproved: Boolean = false,
        callback: TapTapCallback<TapTapAccount>
    ) {
        // If the SDK checker fails, the call returns silently without invoking the callback.
        if (!TapSdkChecker.checkInitialize()) return
        assertInitialized()
        if (loginCallback != null) {
            callback.onFail(TapTapException("Another login request is in progress"))
            return
        }
        // Regenerated before the start event is tracked, so the start, fail and success events
        // share one session id.
        currentSessionId = StringExtKt.generateSessionId()
        LoginTracker.trackFuncStart(funcName = "loginWithScopes", sessionId = getSessionId())
        // loginCallback is not assigned yet, so notifyFail would skip tracking. The failure is
        // therefore tracked and reported here directly.
        if (scopes.isEmpty()) {
            LoginTracker.trackFail(
                funcName = "loginWithScopes",
                sessionId = getSessionId(),
                loginType = mapOf("login_type" to loginType),
                errorCode = -1,
                errorMessage = "Scope is empty"
            )
            callback.onFail(TapTapException("Scope cannot be empty"))
            return
        }

        loginCallback = callback
        startLoginProcess(activity, scopes, isPreApproved, false)
    }

    /**
     * Entry point for results coming back from the login activity. It sorts each response into
     * fail, cancel, code exchange or direct token.
     */
    fun handleLoginResponse(
        context: Context,
        request: LoginRequest?,
        response: LoginResponse?
    ) {
        // A null request makes notifyFail take the login path, because isAuth defaults to false.
        if (request == null
            || response == null
            || request.state != response.id
        ) {
            notifyFail(request, TapTapException("Fail to login"))
            return
        }

        if (response.cancel) {
            notifyCancel(request)
            return
        }

        if (!response.errorMessage.isNullOrEmpty()) {
            // An "access_denied" error is reported as a cancel rather than a failure.
            if (response.errorMessage == "access_denied") {
                notifyCancel(request)
            } else {
                notifyFail(request, TapTapException(response.errorMessage ?: "Fail to login"))
            }
            return
        }

        // Shows a toast with the account name taken from serverUri. For example, "...?name=Ann"
        // gives the logged-in tip with Ann. Parse or resource errors are swallowed so the toast
        // cannot break the login.
        val onSuccess: () -> Unit = {
            response.serverUri?.let {
                try {
                    val name = Uri.parse(it).getQueryParameter("name")
                    if (name != null) {
                        val tip = context.resources.getString(R.string.login_account_logged_tip, name)
                        LoginToastHelper.showToast(context.applicationContext, tip)
                    }
                } catch (_: Exception) {
                }
            }
        }
        // A code takes priority over a token. If the response has neither, the login fails.
        response.code?.also {
            isHandlingResponse = true
            handleLoginWithCode(it, request, onSuccess)
        } ?: response.token?.also {
            isHandlingResponse = true
            handleLoginWithToken(it, request, onSuccess)
        } ?: run {
            notifyFail(request, TapTapException("Fail to login"))
        }
    }

    /**
     * Exchanges the code, plus the request's codeVerifier (or "" when the request is null), for a
     * token and continues on the token path. Any network error is reported as a generic "Fail to
     * login".
     */
    private fun handleLoginWithCode(code: String, request: LoginRequest?, onSuccess: () -> Unit) {
        LoginTracker.trackAuthCode(
            request?.trackInfo ?: ""
        )
        networkClient.loginWithCode(
            code,
            request?.codeVerifier ?: "",
            object : HttpCallback<AccessToken>(){
                override fun onSuccess(result: AccessToken) {
                    handleLoginWithToken(result, request, onSuccess)
                }

                override fun onFail(exception: TapTapException) {
                    notifyFail(request, TapTapException("Fail to login"))
                }
            }
        )
    }

    internal fun handleLoginWithToken(
        token: AccessToken,
        request: LoginRequest?,
        onSuccess: () -> Unit
    ) {
        val isAuth = request?.isAuth ?: false
        // Auth requests return the token directly, with no profile fetch and no stored account.
        if (isAuth) {
            isHandlingResponse = false
            authCallback?.onSuccess(token)
            authCallback = null
        } else {
            networkClient.fetchProfile(
                token,
                object : HttpCallback<Profile>() {
                    override fun onSuccess(result: Profile) {
                        val account = TapTapAccount(
                            token,
                            result.openId,
                            result.unionId,
                            result.name,
                            result.avatar,
                            result.email
                        )

                        // The account is stored before the toast and callback run, so
                        // getCurrentTapAccount inside the callback already returns it.
                        AccountManager.setAccount(account)
                        onSuccess()
                        LoginTracker.trackSuccess(
                            funcName = "loginWithScopes",
                            sessionId = getSessionId(),
                            loginType = mapOf("login_type" to loginType)
                        )
                        // Cleared before the callback runs, so a destroy triggered from the
                        // callback is still treated as a cancel-eligible state.
                        isHandlingResponse = false
                        loginCallback?.onSuccess(account)
                        loginCallback = null
                    }

                    override fun onFail(exception: TapTapException) {
                        notifyFail(request, TapTapException("Fail to fetch profile"))
                    }
                }
            )
        }
    }

    fun getCurrentTapAccount(): TapTapAccount? {
        assertInitialized()
        return AccountManager.getAccount()
    }

    fun logout() {
        assertInitialized()
        // Clears the stored account first, then the login page cookies, so the next web login
        // cannot reuse the previous session.
        AccountManager.clearCache()
        clearLoginDomainCookies()
    }

    /**
     * Expires every cookie for the login URL. For example, "sid=abc; lang=en" produces the writes
     * "sid=;Max-Age=0" and "lang=;Max-Age=0", keeping only each name.
     */
    private fun clearLoginDomainCookies() {
        val domainWithScheme = getWebUrl()
        val cookieManager = CookieManager.getInstance()
        cookieManager.getCookie(domainWithScheme)?.apply {
            split(";").forEach { cookie ->
                val cookieParts = cookie.split("=")
                cookieManager.setCookie(domainWithScheme, "${cookieParts[0].trim()}=;Max-Age=0")
            }
        }
    }

    /**
     * TapTapKit.isRND selects which pair of hosts is used, and regionType then selects the host
     * within that pair.
     */
    internal fun getWebUrl(): String = if (TapTapKit.isRND) {
        when (regionType) {
            0 -> "https://accounts.rnd-cn.example/authorize"
            else -> "https://accounts-io.rnd-global.example/authorize"
        }
    } else {
        when (regionType) {
            0 -> "https://accounts.cn.example/authorize"
            else -> "https://accounts.global.example/authorize"
        }
    }

    /**
     * A null request is treated as a login. Tracking happens only when a login callback is
     * pending, but the callback is cleared in every case.
     */
    fun notifyCancel(request: LoginRequest?) {
        val isAuth = request?.isAuth ?: false
        isHandlingResponse = false
        if (isAuth) {
            authCallback?.onCancel()
            authCallback = null
        } else {
            loginCallback?.apply {
                LoginTracker.trackCancel(
                    funcName = "loginWithScopes",
                    sessionId = getSessionId(),
                    loginType = mapOf("login_type" to loginType)
                )
                onCancel()
            }
            loginCallback = null
        }
    }

    fun onBackPressed(activity: Activity?) {
        // Only a WebLoginFragment with the tag "login_fragment" receives the back press. Anything
        // else is ignored.
        val fragment = activity?.fragmentManager?.findFragmentByTag("login_fragment")
        if (fragment is WebLoginFragment) fragment.onBackPressed()
    }

    fun onActivityDestroy(request: LoginRequest?) {
        // If the activity closes while no code or token is in flight, the request counts as a
        // cancel. Otherwise the asynchronous path reports the outcome itself.
        if (!isHandlingResponse) {
            notifyCancel(request)
        }
    }

    /**
     * Mirrors notifyCancel: it resets isHandlingResponse, routes by isAuth, tracks only pending
     * logins, and clears the matching callback.
     */
    fun notifyFail(request: LoginRequest?, exception: TapTapException) {
        val isAuth = request?.isAuth ?: false
        isHandlingResponse = false
        if (isAuth) {
            authCallback?.onFail(exception)
            authCallback = null
        } else {
            loginCallback?.apply {
                LoginTracker.trackFail(
                    funcName = "loginWithScopes",
                    sessionId = getSessionId(),
                    loginType = mapOf("login_type" to loginType),
                    errorCode = -1,
                    errorMessage = exception.message
                )
                onFail(exception)
            }
            loginCallback = null
        }
    }

    private fun assertInitialized() {
        // Thrown as TapTapException, so the auth, login, account and logout entry points fail fast
        // before init.
        if (!isInitialized) {
            throw TapTapException("TapLogin has not been initialized!")
        }
    }

    internal val loginType: String
        get() = when (currentLoginEntrance) {
            LoginEntrance.CLOUD -> "cloud"
            LoginEntrance.CLIENT -> "mobile_client"
            LoginEntrance.WEB -> "embedded_web"
        }

    // generate trackInfo which could view by the tracker
    private fun generateTrackInfo(requestedScope: List<String>): String {
        // For example, scopes ["a","b"] produce
        // {"scopes":"a,b","session_id":...,"session_type":"tapsdk",...}.
        val json = JSONObject()
        json.put("scopes", requestedScope.joinToString(","))
        json.put("session_id", getSessionId())
        json.put("session_type", SESSION_TYPE_TAPSDK)
        json.put("tapsdk_client_id", clientId)
        json.put("tapsdk_login_type", loginType)
        return json.toString()
    }

    /**
     * Marked volatile so a session id written on one thread is visible to readers on others.
     */
    @Volatile
    private var currentSessionId: String = ""

    internal fun getSessionId(): String {
        // Creates a session id lazily when none has been set yet. After that, it keeps returning
        // the same id until a login or auth call replaces it.
        if (currentSessionId.isEmpty()) {
            currentSessionId = StringExtKt.generateSessionId()
        }
        return currentSessionId
    }

    // generate info to quickly request login info
    private fun generateInfo(
        activity: Activity,
        isPreApproved: Boolean,
        requestScope: List<String?>
    ): String {
        // Any orientation other than portrait, including undefined, is reported as "horizontal".
        val orientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                "vertical"
            } else {
                "horizontal"
            }
        // Builds a query-style string joined with "&". For example, scopes ["a","b"] with
        // pre-approval give "...&scopes=a,b&...&preapproved=1".
        return "biz_source=GAME" +
                "&client_id=$clientId" +
                "&uuid=${TapIdentifierUtil.getInstallUUID()}" +
                "&name=TapLoginAndroid" +
                "&scopes=${
                    requestScope.joinToString(
                        ","
                    )
                }&session_id=${getSessionId()}" +
                "&session_type=$SESSION_TYPE_TAPSDK" +
                "&tapsdk_login_type=$loginType" +
                "&orientation=$orientation" +
                "&version=4.5.4" +
                "&version_code=405040000" +
                "&preapproved=${if (isPreApproved) 1 else 0}"
    }

    const val TAG = "TapLogin"
    /**
     * Sent as session_type in both the tracking JSON and the info string.
     */
    const val SESSION_TYPE_TAPSDK: String = "tapsdk"
}

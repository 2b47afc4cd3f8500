/*
 * Runs the login and authorization flows through the SDK's login screen against a local HTTP
 * server. Each flow starts a request and builds the login activity from the intent the game
 * activity started. It then reads the URL that the activity's WebView loaded and has the server
 * answer that URL as a signed-in user would. The resulting redirect goes back to the screen's
 * WebViewClient. Accounts, tokens and error messages all arrive on the callback's told list, which
 * awaitMain waits on.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import com.taptap.sdk.Recorder
import com.taptap.sdk.awaitMain
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.TapSdkServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = TapSdkServer()
    private lateinit var game: Activity
    private lateinit var screen: ActivityController<LoginActivityImpl>
    private lateinit var page: WebView

    @Before
    fun setUp() {
        System.setProperty("tapsdk.server.url", server.url)
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1"))
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** The login screen that the last call started, and the page it loaded. */
    private fun openScreen(): Uri {
        // The login screen is built from the intent that the last login call started from the game
        // activity, and setup takes it to the resumed state.
        screen = Robolectric.buildActivity(LoginActivityImpl::class.java, shadowOf(game).nextStartedActivity).setup()
        page = screen.get().fragmentManager.findFragmentByTag("login_fragment").view as WebView
        return Uri.parse(shadowOf(page).lastLoadedUrl)
    }

    /** The page's redirect, as the WebView would follow it; the screen then closes. */
    private fun redirect(url: String) {
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        screen.destroy()
    }

    /** Signs in on the login page of the stand-in server, as its user would. */
    private fun signIn(name: String) {
        val loaded = URL(shadowOf(page).lastLoadedUrl)
        // file is the loaded URL's path and query, so the same authorize request goes to the
        // server with the user's name appended unencoded.
        val connection = URL("${server.url}${loaded.file}&name=$name").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header carrying the code and state can be
        // read and given to the screen.
        connection.instanceFollowRedirects = false
        redirect(connection.getHeaderField("Location"))
    }

    private fun login(): TapTapAccount {
        val callback = Recorder<TapTapAccount>()
        LoginManager.loginWithScope(game, arrayOf("public_profile"), callback = callback)
        val url = openScreen()
        // Only public_profile was asked for; the page is expected to request age_range as well and
        // to use an S256 code challenge.
        assertEquals("public_profile,age_range", url.getQueryParameter("scope"))
        assertEquals("S256", url.getQueryParameter("code_challenge_method"))
        signIn("Tester")
        awaitMain { callback.told.isNotEmpty() }
        return callback.told.single() as TapTapAccount
    }

    @Test
    fun loginIsKeptRestoredAtTheNextStartAndLoggedOut() {
        val account = login()
        assertEquals("Tester", account.name)
        assertEquals(account, LoginManager.getCurrentTapAccount())
        assertEquals("已登录账号：Tester", ShadowToast.getTextOfLatestToast())

        // the next start: the cached token is refreshed and the profile fetched again
        LoginManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(LoginManager, false)
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1"))
        // The server issues a new kid for every token, so a changed kid shows the cached token was
        // refreshed. The server derives openid only from the client id and the name, so it stays
        // the same.
        awaitMain { LoginManager.getCurrentTapAccount()?.accessToken?.kid != account.accessToken.kid }
        assertEquals(account.openId, LoginManager.getCurrentTapAccount()!!.openId)

        val webUrl = LoginManager.getWebUrl()
        CookieManager.getInstance().setCookie(webUrl, "sid=1")
        LoginManager.logout()
        assertNull(LoginManager.getCurrentTapAccount())
        // each cookie expired (Robolectric keeps it with an empty value)
        assertTrue(CookieManager.getInstance().getCookie(webUrl).orEmpty().split(";").all { it.substringAfter("=").isEmpty() })
    }

    @Test
    fun authorizeGivesTheTokenWithoutTheProfile() {
        val callback = Recorder<AccessToken>()
        LoginManager.authWithScope(game, arrayOf("age_range"), false, callback)
        // Unlike login, authorization sends the scope exactly as asked, without adding age_range.
        assertEquals("age_range", openScreen().getQueryParameter("scope"))
        signIn("Tester")
        awaitMain { callback.told.isNotEmpty() }
        assertEquals(setOf("age_range"), (callback.told.single() as AccessToken).scopes)
        assertTrue(server.received.none { it.first.startsWith("/account") })
    }

    @Test
    fun refusedCancelledAndFailedLogins() {
        val first = Recorder<TapTapAccount>()
        LoginManager.loginWithScope(game, arrayOf(), callback = first)
        assertEquals(listOf("Scope cannot be empty"), first.told)

        // Back on the page's first page closes the screen: a cancel. A second request meanwhile fails.
        val second = Recorder<TapTapAccount>()
        // The first callback is reused, so its told list must end with the cancel from this
        // request.
        LoginManager.loginWithScope(game, arrayOf("public_profile"), callback = first)
        // A request made while another is pending fails at once, and the pending one goes on to
        // the cancel below.
        LoginManager.loginWithScope(game, arrayOf("public_profile"), callback = second)
        assertEquals(listOf("Another login request is in progress"), second.told)
        openScreen()
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        screen.destroy()
        assertEquals("cancel", first.told.last())

        for ((answer, told) in listOf(
            "error=access_denied&state=" to "cancel",
            "code=1&state=other" to "Fail to login",
            "code=unknown&state=" to "Fail to login",
        )) {
            val callback = Recorder<TapTapAccount>()
            LoginManager.loginWithScope(game, arrayOf("public_profile"), callback = callback)
            val state = openScreen().getQueryParameter("state")
            // The state is appended only where the answer ends with state=. So access_denied and
            // code=unknown carry the right state, and code=1 carries the wrong state other.
            redirect("tapoauth://authorize?" + answer + if (answer.endsWith("=")) state else "")
            awaitMain { callback.told.isNotEmpty() }
            // access_denied with the right state is a cancel, and a wrong state gives Fail to
            // login. code=unknown reaches the token endpoint, which refuses a code it never
            // issued.
            assertEquals(listOf(told), callback.told)
        }
        // Finding code=unknown on the server shows that this failure came from the token exchange.
        assertNotEquals(null, server.received.find { it.second.optString("code") == "unknown" })
    }
}

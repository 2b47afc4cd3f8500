/*
 * End-to-end tests of the compliance flow against a local TapSdkServer. They cover startup with
 * manual real-name entry, the heartbeat play log, binding on a second startup, payments before and
 * after verification, and the codes and tracker logs the callbacks report. Each test points the
 * SDK at the server by system property, initializes it, collects compliance codes into codes, and
 * builds a resumed game activity. Dialogs are driven through Robolectric's shadows, and awaitMain
 * drains the main looper while requests run on other threads.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.taptap.sdk.Recorder
import com.taptap.sdk.awaitMain
import com.taptap.sdk.compliance.api.submitPayment
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.internal.FastAuthCallback
import com.taptap.sdk.compliance.internal.FetchUserAntiConfigCallback
import com.taptap.sdk.compliance.internal.StartupRealNameCallback
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.TimingModel
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import server.TapSdkServer

/** In name order: the lifecycle tracker counts the activities of the whole JVM, so the first test sees it fresh. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = TapSdkServer()
    /**
     * Every compliance callback, as its code and extra map, in arrival order.
     */
    private val codes = mutableListOf<Pair<Int, Map<String, Any>?>>()
    private lateinit var game: Activity

    @Before
    fun setUp() {
        // Points the SDK's requests at this test's server.
        System.setProperty("tapsdk.server.url", server.url)
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1"))
        TapComplianceInternal.complianceCallbacks.add { code, extra -> codes += code to extra }
        // setup takes the activity to resumed, so the lifecycle tracker counts a started activity
        // and the app is in the foreground.
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    private fun dialogButton(which: Int): View {
        // Dialogs open from work posted to the main thread, so this waits until the latest dialog
        // is showing with that button visible. The button is then read again from the same dialog.
        awaitMain { ShadowAlertDialog.getLatestAlertDialog()?.run { isShowing && getButton(which)?.visibility == View.VISIBLE } == true }
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which)
    }

    /**
     * Depth-first, so fields come back in layout order; the first two are taken as name and ID
     * number.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Startup as the game calls it; the player chooses the manual entry and gives name and ID number. */
    private fun startupVerifiedByHand() {
        TapComplianceInternal.startup(game, "player-1")
        dialogButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The manual entry dialog replaces the first one, and waiting for its input fields is what
        // tells the two apart.
        awaitMain { editTexts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).isNotEmpty() }
        // Fetched once its dialog is showing, before the fields are filled.
        val submit = dialogButton(DialogInterface.BUTTON_POSITIVE)
        val (name, idCard) = editTexts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        name.setText("张三")
        idCard.setText("11010519491231002X")
        submit.performClick()
        // Submission finishes through the server off the main thread, and the first compliance
        // code marks its end.
        awaitMain { codes.isNotEmpty() }
    }

    @Test
    fun a_startupVerifiesTheUserAndLetsThemPlay() {
        startupVerifiedByHand()
        // codes must hold this single entry, so no other outcome was reported along the way.
        assertEquals(listOf(500 to null), codes)
        assertTrue(TapComplianceInternal.canPlay)
        // the lifecycle callback is registered: the game is in the foreground, so the heartbeat runs
        awaitMain { server.received.any { it.first == "/anti-addiction/v1/play-log" } }
        // received pairs a request path with its JSON body. The first play log must carry the
        // session id PlayLogModel holds.
        val playLog = server.received.first { it.first == "/anti-addiction/v1/play-log" }.second
        assertEquals(PlayLogModel.sessionId, playLog.getString("session_id"))

        // the next startup binds the user verified on this device without asking again
        codes.clear()
        TapComplianceInternal.startup(game, "player-1")
        // No dialog is driven this time, so the code has to arrive with no user input.
        awaitMain { codes.isNotEmpty() }
        assertEquals(listOf(500 to null), codes)
        // The count stays at 1, so the second startup sent no new manual verification.
        assertEquals(1, server.received.count { it.first == "/anti-addiction/v1/manual-verify" })
    }

    @Test
    fun b_paymentIsSubmittedForTheVerifiedUser() {
        val told = mutableListOf<Pair<Any?, Boolean>>()
        val callback = object : Recorder<JsonElement>() {}
        fun pay(amount: Int) {
            // submitPayment suspends, so it runs in an IO coroutine while the test thread drains
            // the main looper.
            CoroutineScope(Dispatchers.IO).launch { submitPayment(amount, callback) }
            // Waits for one more recorded outcome than told holds, so each pay call collects
            // exactly one new result.
            awaitMain { callback.told.size > told.size }
            told += callback.told.last() to (Looper.myLooper() == Looper.getMainLooper())
        }
        // The first payment comes before any startup, and the test expects it to fail with the
        // invalid token message.
        pay(100)
        startupVerifiedByHand()
        pay(600)
        assertEquals("invalid anti-addiction token", told[0].first)
        // On success the callback receives the server's data, which prints as its JSON text.
        assertEquals("{\"amount\":600}", told[1].first.toString())
        val payment = server.received.last { it.first == "/anti-addiction/v1/payment-submit" }.second
        assertEquals(600, payment.getInt("amount"))
        // The payment must carry the user identifier given to startup.
        assertEquals("player-1", payment.getString("user_identifier"))
    }

    @Test
    fun c_outcomesThatTheCallbacksReport() {
        // The callbacks are called directly, with no server, to check what each one reports.
        StartupRealNameCallback(game).onFail(TapTapException("bad config"))
        FastAuthCallback(game, false).onCloseRealName()

        // With no AntiAddiction entry the timing interval is expected to be 120. With
        // AntiAddiction(60) below it becomes 60, so the entry's value is taken as it is.
        val adult = IdentityVerifyState(accessToken = "token")
        val adultBound = Recorder<IdentityVerifyState>()
        FetchUserAntiConfigCallback(adult, adultBound).onSuccess(
            UserAntiConfig(UserAntiConfig.RealNameState(-1, true), null, UserAntiConfig.AgeCheckResult(true)),
        )
        assertEquals(110, adult.ageLimit)
        assertEquals(120, TimingModel.timingInterval)
        // An allowed age check hands the same state object on to the bound callback.
        assertEquals(listOf<Any>(adult), adultBound.told)

        val minor = IdentityVerifyState(accessToken = "token")
        val minorBound = Recorder<IdentityVerifyState>()
        FetchUserAntiConfigCallback(minor, minorBound).onSuccess(
            UserAntiConfig(UserAntiConfig.RealNameState(-1, false), UserAntiConfig.AntiAddiction(60), UserAntiConfig.AgeCheckResult(false)),
        )
        assertEquals(100, minor.ageLimit)
        assertEquals(60, TimingModel.timingInterval)
        // A refused age check fails the bound callback instead of handing the state on.
        assertEquals(listOf("age check result: not allow"), minorBound.told)
        FetchUserAntiConfigCallback(minor, minorBound).onFail(TapTapException("offline"))

        // Codes may arrive through the main thread, so the test waits for all four.
        awaitMain { codes.size == 4 }
        // In call order: the bad config gives 1200 with the invalid config description, closing
        // real-name gives 9002, and the refused minor gives 1100. The offline fetch gives 1200
        // with the network error description. The allowed adult adds no code.
        assertEquals(
            listOf(
                1200 to mapOf("description" to "应用配置参数无效"),
                9002 to null,
                1100 to null,
                1200 to mapOf("description" to "网络异常，请稍后重试"),
            ),
            codes,
        )

        // a cancel is tracked with the verify type last chosen
        FastAuthCallback(game, true).apply { goToRealNameManual(false) }.onCancel()
        // Cancelling must end the running flow.
        assertFalse(TapComplianceInternal.isRunning)
        // The tracker's last line must name the type set by goToRealNameManual just before the
        // cancel.
        assertTrue(ShadowLog.getLogsForTag("TapComplianceTracker").last().msg.contains("identity_verify_type=manual_verify"))
    }
}

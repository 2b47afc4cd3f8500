/*
 * Robolectric tests for the game's start flow and script bridge. The launcher routes to the
 * privacy screen until consent is stored, and that screen's links and buttons must open the right
 * pages and activities. The game activity must answer JsbBridge messages for toasts and the ad
 * SDK's init and reward video calls. Replies to script are caught by a callback into toScript and
 * read back per message.
 */
package com.cocos.game

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.cocos.lib.JsbBridge
import com.ixlarix.phxx.`R$id`
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Replies sent back to script, as name and argument, filled by the callback set in the ad
     * test.
     */
    private val toScript = mutableListOf<Pair<String, String>>()

    /**
     * Each call builds a fresh launcher, which must finish at once, so the Intent it returns
     * reflects the prefs as they are now.
     */
    private fun launch(): Intent {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(launcher.isFinishing)
        return shadowOf(launcher).nextStartedActivity
    }

    @Test
    fun launchAsksForConsentUntilItIsStored() {
        // Without has_agreed in privacy_prefs, the launcher goes to PrivacyActivity.
        assertEquals(PrivacyActivity::class.java.name, launch().component!!.className)
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("has_agreed", true).commit()
        // With the flag stored as true, the same launch goes straight to AppActivity.
        assertEquals(AppActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun consentScreenLinksAgreeAndDisagree() {
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val text = privacy.findViewById<TextView>(`R$id`.tv_agreement)!!.text as Spanned
        // Sorting by start offset makes the order match the text, whatever order getSpans returns.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        // The two spans must cover exactly the bracketed user agreement and privacy policy titles.
        assertEquals(listOf("《用户协议》", "《隐私政策》"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        for ((link, page) in links.zip(listOf("agreement.html", "privacy.html"))) {
            link.onClick(privacy.findViewById<TextView>(`R$id`.tv_agreement)!!)
            // nextStartedActivity takes the Intent off the queue, so each pass reads the Intent
            // started by its own click.
            val opened = shadowOf(privacy).nextStartedActivity
            // Each link must open a view Intent whose data ends with its page: agreement.html for
            // the first link, privacy.html for the second.
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertTrue(opened.dataString!!.endsWith(page))
        }

        // Agreeing must start AppActivity and finish the screen. The launch after it shows that
        // consent was stored too.
        privacy.findViewById<TextView>(`R$id`.btn_agree)!!.performClick()
        assertEquals(AppActivity::class.java.name, shadowOf(privacy).nextStartedActivity.component!!.className)
        assertTrue(privacy.isFinishing)
        assertEquals(AppActivity::class.java.name, launch().component!!.className)

        val second = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // A new screen's disagree button must finish it.
        second.findViewById<TextView>(`R$id`.btn_disagree)!!.performClick()
        assertTrue(second.isFinishing)
    }

    /**
     * Clears earlier replies, sends one message, runs the main looper, and returns the replies
     * that arrived meanwhile.
     */
    private fun script(name: String, body: String): List<Pair<String, String>> {
        toScript.clear()
        JsbBridge.sendToNative(name, body)
        // Without idling, replies posted to the main thread would come after the return and be
        // missed.
        shadowOf(Looper.getMainLooper()).idle()
        return toScript.toList()
    }

    @Test
    fun gameActivityDrivesTheAdSdkFromScriptMessages() {
        Robolectric.buildActivity(AppActivity::class.java).setup()
        // Replaces the script callback so replies land in toScript.
        JsbBridge.setScriptCallback { name, arg -> toScript += name to arg }

        // A toast message gets no reply, only a toast with the content field's text.
        assertEquals(emptyList<Any>(), script("showToast", """{"content":"你好"}"""))
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        // A name with no handler is ignored and gets no reply.
        assertEquals(emptyList<Any>(), script("unknown", "{}"))

        // no ad before the SDK has started
        assertEquals(listOf("onRewardVideoAd" to "false"), script("showRewardVideoAd", """{"codeId":"102"}"""))
        // An empty appId must fail init, and a non-empty one must succeed.
        assertEquals(listOf("onInit" to "false"), script("init", """{"appId":""}"""))
        assertEquals(listOf("onInit" to "true"), script("init", """{"appId":"5001"}"""))
        // After a good init, reward video requests report true, and a repeat for the same codeId
        // does too.
        assertEquals(listOf("onRewardVideoAd" to "true"), script("showRewardVideoAd", """{"codeId":"102"}"""))
        assertEquals(listOf("onRewardVideoAd" to "true"), script("showRewardVideoAd", """{"codeId":"102"}"""))
    }
}

/*
 * Checks the event logger end to end against a local HTTP server. An event is built from its own
 * properties, the user id, and the common and dynamic properties, then queued and uploaded in
 * batches when flushed. flushed() reads those batches back from the server's record of requests.
 * Logger state outlives each test in one process, so the second test's expectations, such as event
 * index 2, rest on the first test having logged one event.
 */
package com.taptap.sdk.db.event

import android.app.Activity
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.db.event.iap.InAppPurchaseManager
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.TapSdkServer

/** In name order: the first test sees the logger before TapTapSdk.init. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class EventLoggerTest {
    private val server = TapSdkServer()

    @Before
    fun setUp() {
        System.setProperty("tapsdk.server.url", server.url)
    }

    @After
    fun tearDown() = server.close()

    private fun init() = TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1"))

    private fun track(name: String?, properties: JSONObject? = null) =
        TapEventLogger.logEventInner(TapEventType.TRACK, name, false, properties)

    /** Flushes and gives what the event server received. */
    private fun flushed(): List<JSONObject> {
        TapEventLogger.flush()
        // Blocks until an empty task has run on the queue's executor. The test relies on that
        // thread running tasks in order, so work queued by the flush is done before the record is
        // read.
        TapEventQueue.singleThreadExecutor.submit {}.get()
        val events = server.received.filter { it.first == "/event/v1/batch" }.map { it.second.getJSONArray("events") }
        // Emptied so that the next call returns only batches uploaded after this one.
        server.received.clear()
        return events.flatMap { batch -> (0 until batch.length()).map { batch.getJSONObject(it) } }
    }

    @Test
    fun a_trackEventIsBuiltQueuedAndFlushed() {
        // Before any init, even building an event throws, and nothing of it is ever uploaded.
        assertThrows(TapSdkNotInitializedException::class.java) { track("buy") }
        init()
        TapEventLogger.setUserId("user-1")
        TapEventLogger.addCommonProperty("level", 3)
        TapEventLogger.addCommonProperties(JSONObject().put("shared", "common").put("channel", "store"))
        TapEventLogger.registerDynamicProperties(object : TapTapEvent.TapEventDynamicProperties {
            override val dynamicProperties: JSONObject = JSONObject().put("shared", "dynamic").put("hp", 5)
        })
        // The key shared is set three times: by the common, the dynamic and the event's own
        // properties. The expected value own shows that the event's own properties win.
        track("buy", JSONObject().put("shared", "own").put("price", 6))

        val event = flushed().single()
        assertEquals("track", event.getString("type"))
        assertEquals("buy", event.getString("name"))
        assertEquals("client-1", event.getString("client_id"))
        assertEquals("user-1", event.getString("user_id"))
        val properties = event.getJSONObject("properties")
        // event_index counts the events logged in the process, so here it is 1. sdk_version and os
        // are values the logger adds itself.
        for ((key, value) in listOf("shared" to "own", "level" to 3, "channel" to "store", "hp" to 5, "price" to 6,
            "event_index" to 1, "sdk_version" to "4.5.4", "os" to "Android")) {
            assertEquals(key, value, properties.get(key))
        }
        assertEquals(listOf<JSONObject>(), flushed())
    }

    @Test
    fun b_rulesOfTheEvents() {
        init()
        TapEventLogger.clearUser()
        assertThrows(TapSdkException::class.java) { TapEventLogger.validateUserId() }
        TapEventLogger.setUserId("user-2")
        TapEventLogger.validateUserId()
        // An empty property key is refused with an exception rather than dropped.
        assertThrows(TapSdkException::class.java) { TapEventLogger.addCommonProperties(JSONObject().put("", 1)) }
        // Null removes the dynamic properties, and the common ones are then cleared, so the kept
        // event carries neither level nor hp.
        TapEventLogger.registerDynamicProperties(null)
        TapEventLogger.clearAllCommonProperties()
        // event_index is also a built-in parameter. Without the override, the logger's own count,
        // 2, wins; with it, the common value 99 does.
        TapEventLogger.addCommonProperty("event_index", 99)
        TapEventLogger.addCommonProperty("removed", 1)
        TapEventLogger.clearCommonProperties("removed")

        track("kept")
        // Waits so that kept is built before overrideBuiltInParameters is switched on, since the
        // test expects kept to keep the logger's count.
        TapEventQueue.singleThreadExecutor.submit {}.get()
        TapEventLogger.sdkOptions.overrideBuiltInParameters = true
        track("overridden")
        // An empty name and a nested object as a property value are both refused, so neither
        // reaches the server and the destructuring below sees only four events.
        track("")
        track("rejected", JSONObject().put("nested", JSONObject()))
        TapEventLogger.logEventInner(TapEventType.DEVICE_INITIALISE, null, false, JSONObject().put("ram", 4))
        TapEventLogger.logEventInner(TapEventType.USER_ADD, null, false, JSONObject().put("coins", 10))
        val (kept, overridden, device, user) = flushed()
        assertEquals(listOf("kept", "overridden"), listOf(kept, overridden).map { it.getString("name") })
        assertEquals(listOf(2, 99), listOf(kept, overridden).map { it.getJSONObject("properties").getInt("event_index") })
        assertFalse(listOf("level", "hp", "removed").any { kept.getJSONObject("properties").has(it) })
        assertEquals("device_initialise", device.getString("type"))
        assertTrue(device.has("device_id") && !device.has("user_id"))
        assertEquals(4, device.getJSONObject("properties").getInt("ram"))
        assertEquals("user_add", user.getString("type"))
        assertEquals("user-2", user.getString("user_id"))
        assertEquals(10, user.getJSONObject("properties").getInt("coins"))

        // auto events: the play duration when the game goes to the background; purchases only for region 1
        TapEventLogger.setAutoEventEnable(true)
        assertFalse(InAppPurchaseManager.isAutoLoggingEnabled)
        // Building, starting and stopping a bare Activity is what takes the app to the background
        // here; the flush after it must hold exactly one automatic event.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        val played = flushed().single()
        assertEquals("play_game", played.getString("name"))
        assertTrue(played.getJSONObject("properties").getBoolean("is_automatically_log"))
        TapEventLogger.setAutoEventEnable(false)
        // The region is changed between switching auto events off and on again, so the test
        // expects it to be read when they are turned on.
        TapEventLogger.sdkOptions.region = 1
        TapEventLogger.setAutoEventEnable(true)
        assertTrue(InAppPurchaseManager.isAutoLoggingEnabled)
    }
}

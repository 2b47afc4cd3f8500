/*
 * Turns SDK calls into analytics event payloads and hands them to TapEventQueue. initialize runs
 * once and stores the context and options. It also fills the shared general parameters and starts
 * the identifier query for the region. Setters for user id, common and dynamic properties change
 * shared state under LOCK. logEventInner moves the payload build onto TapEventQueue's
 * single-thread executor and picks a builder by event type. Every caller except setAutoEventEnable
 * and the user-id checks must come after initialize, or validateInitialized throws.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context

import androidx.annotation.WorkerThread

import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.db.event.TapEventQueue
import com.taptap.sdk.db.event.iap.InAppPurchaseManager
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.playgame.TapPlayGameDurationTracker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger.logd
import com.taptap.sdk.kit.internal.TapLogger.loge
import com.taptap.sdk.kit.internal.TapLogger.logi
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.getAndroidID
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.getDeviceId
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.getGAID
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.getOAID
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.getOpenId
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.queryGAID
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.queryGID
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil.queryOAID

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import org.json.JSONException
import org.json.JSONObject

internal object TapEventLogger {

    private const val TAG = "TapEventLogger"

    /**
     * Guards commonProperties, userId and dynamicProperties writes; buildTrackEventBean holds it
     * only while copying commonProperties.
     */
    private val LOCK = ReentrantLock()
    /**
     * Only ever set from false to true, so once initialized the object never goes back to the
     * uninitialized state.
     */
    private val initialized = AtomicBoolean(false)
    private val autoEventEnable = AtomicBoolean(false)
    /**
     * Read as the default argument of logEventInner on the caller's thread, so an event keeps the
     * user id current when it was logged, not when it is built.
     */
    internal var userId: String? = null
        private set
    /**
     * Filled once during initialize and copied into every track event as the base layer of its
     * properties.
     */
    private val generalParameter = JSONObject()
    /**
     * Created when the object is first loaded, so all track events in one process share the same
     * session value.
     */
    private val sessionUUID = UUID.randomUUID().toString()
    private val commonProperties = JSONObject()
    private var dynamicProperties: TapTapEvent.TapEventDynamicProperties? = null
    /**
     * Only buildTrackEventBean changes it, and that runs on the single-thread executor. Track
     * events therefore number 1, 2, 3… per process, and device or user events do not advance it.
     */
    private var eventIndex = 0L
    internal lateinit var applicationContext: Context
    /**
     * lateinit: reading it before initialize throws. setAutoEventEnable reads it without calling
     * validateInitialized first.
     */
    lateinit var sdkOptions: TapTapSdkOptions

    internal fun clearAllCommonProperties() {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "clearAllCommonProperties")
            // Keys are removed through the iterator itself, so the object is emptied while it is
            // being walked.
            val iterator = commonProperties.keys()
            iterator.forEach {
                iterator.remove()
            }
        }
    }

    @JvmStatic
    @Synchronized
    internal fun initialize(context: Context, option: TapTapSdkOptions) {
        // A second call returns here and leaves the first call's context and options in place.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        logi("TapTapSdk", "TapEvent initialize start")
        TapEventLogger.applicationContext = context
        // Must be set before initSecretParameter, which branches on sdkOptions.region.
        this.sdkOptions = option
        initGeneralParameter(context)
        initSecretParameter()
        TapPlayGameDurationTracker.initializeIfNotInitialized()
        logi("TapTapSdk", "TapEvent initialize end")
    }

    @JvmOverloads
    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?,
        userId: String? = this.userId
    ) {
        // Runs on the caller's thread, so a missing initialize reaches the caller as an exception.
        // Failures during the build below are only logged.
        validateInitialized()
        logd(
            TAG,
            "logEventInner eventType = $eventType , eventName = $eventName , properties = \n$properties"
        )
        TapEventQueue.singleThreadExecutor.execute {
            try {
                // Only TRACK uses eventName and isAutomatically. Device events ignore userId
                // entirely.
                val event = when (eventType) {
                    TapEventType.TRACK -> buildTrackEventBean(eventType, eventName, userId, isAutomatically, properties)
                    TapEventType.DEVICE_INITIALISE, TapEventType.DEVICE_UPDATE, TapEventType.DEVICE_ADD -> buildDeviceEventBean(eventType, properties)
                    TapEventType.USER_INITIALISE, TapEventType.USER_UPDATE, TapEventType.USER_ADD -> buildUserEventBean(eventType, userId, properties)
                }
                logi(
                    "TapTapSdk",
                    "TapEvent insert event waiting to be send , eventType[$eventType]" +
                            (if (eventName.isNullOrEmpty()) "" else " eventName[$eventName]") + "."
                )
                TapEventQueue.add(event)
            } catch (ex: Exception) {
                loge(TAG, exception = ex)
            }
        }
    }

    internal fun flush() {
        validateInitialized()
        logd(TAG, "flush")
        TapEventQueue.flush()
    }

    internal fun setAutoEventEnable(enable: Boolean) {
        // Repeating the current value returns early, so the tracker and IAP manager are not
        // notified again.
        if (autoEventEnable.get() == enable) {
            return
        }
        autoEventEnable.set(enable)
        logd(TAG, "autoEventEnable = $enable")
        TapPlayGameDurationTracker.setAutoEventEnable(enable)
        // Auto IAP logging is switched on only for region 1 when enabling with
        // autoIAPEventEnabled. This method never passes false to InAppPurchaseManager.
        if (sdkOptions.region == 1 && enable && sdkOptions.autoIAPEventEnabled) {
            logd(TAG, "InAppPurchaseManager setEnable true")
            InAppPurchaseManager.setEnableAutoLogging(true)
        }
        logi("TapTapSdk", "TapEvent setAutoEventEnable = $enable")
    }

    internal fun setUserId(userId: String) {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "setUserId = $userId")
            this.userId = userId
        }
    }

    internal fun clearUser() {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "clearUser")
            userId = null
        }
    }

    internal fun addCommonProperty(key: String, value: Any) {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "addCommonProperty key = $key, value = $value")
            commonProperties.putProperty(key, value)
        }
    }

    @Throws(JSONException::class)
    internal fun addCommonProperties(properties: JSONObject?) {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "addCommonProperties = \n$properties")
            TapCoreKit.filterProperties("addCommonProperties Error", properties)
            // override = true lets the incoming values replace common properties that already use
            // the same keys.
            commonProperties.putProperties(properties, override = true)
        }
    }

    internal fun clearCommonProperties(vararg keys: String) {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "clearCommonProperty = ${listOf(*keys)}")
            // Keys that are not present are simply skipped by JSONObject.remove.
            keys.forEach { key ->
                commonProperties.remove(key)
            }
        }
    }

    internal fun registerDynamicProperties(eventDynamicProperties: TapTapEvent.TapEventDynamicProperties?) {
        validateInitialized()
        LOCK.withLock {
            logd(TAG, "registerDynamicProperties")
            // Passing null unregisters the provider, and track events then add no dynamic
            // properties.
            this.dynamicProperties = eventDynamicProperties
        }
    }

    private fun initGeneralParameter(context: Context) {
        TapEventParameterKit.fillingGeneralParameter(context, generalParameter)
        logd(TAG, "init generalParameter = \n$generalParameter")
    }

    private fun initSecretParameter() {
        // Region 0 queries OAID and region 1 queries GAID, matching the identifiers
        // buildTrackEventBean reads. The empty callbacks ignore the results, and other regions
        // query nothing.
        when (sdkOptions.region) {
            0 -> {
                queryOAID { }
            }
            1 -> {
                queryGAID { }
            }
            else -> {
            }
        }
    }

    @WorkerThread
    @Throws(Exception::class)
    private fun buildUserEventBean(eventType: TapEventType, userId: String?, eventProperties: JSONObject?): TapEventBean {
        // Builders must not run on the main thread; logEventInner satisfies this by running them
        // on the executor.
        TapCoreKit.assertIsNotMainThread()
        val sendProperties = JSONObject()
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty("client_id", sdkOptions.clientId)
        // userId may be null when no user is set; it is passed through unchanged.
        sendProperties.putProperty("user_id", userId)
        val childProperties = sendProperties.obtainJSONObject("properties")
        // Fixed version written before caller properties, so a caller-supplied sdk_version
        // replaces it.
        childProperties.putProperty("sdk_version", "4.5.4")
        TapCoreKit.filterProperties("UserEvent[$eventType] Properties Error", eventProperties)
        childProperties.putProperties(eventProperties, override = true)
        return TapEventBean(eventType.type, null, sendProperties)
    }

    @Throws(Exception::class)
    private fun buildDeviceEventBean(eventType: TapEventType, eventProperties: JSONObject?): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        val sendProperties = JSONObject()
        // Unlike user events, device events carry device_id and no user_id.
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty("client_id", sdkOptions.clientId)
        sendProperties.putProperty(
            "device_id", getDeviceId(applicationContext)
        )
        val childProperties = sendProperties.obtainJSONObject("properties")
        childProperties.putProperty("sdk_version", "4.5.4")
        TapCoreKit.filterProperties("DeviceEvent[$eventType] Properties Error", eventProperties)
        childProperties.putProperties(eventProperties, override = true)
        return TapEventBean(eventType.type, null, sendProperties)
    }

    @WorkerThread
    @Throws(Exception::class)
    private fun buildTrackEventBean(
        eventType: TapEventType,
        eventName: String?,
        userId: String?,
        isAutomatically: Boolean,
        eventProperties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        TapCoreKit.assertEventName(eventName)
        val sendProperties = JSONObject()
        sendProperties.putProperty("type", eventType.type)
        sendProperties.putProperty("name", eventName)
        sendProperties.putProperty("client_id", sdkOptions.clientId)
        sendProperties.putProperty(
            "device_id", getDeviceId(applicationContext)
        )
        sendProperties.putProperty("user_id", userId)
        val childProperties = sendProperties.obtainJSONObject("properties")
        // General parameters go in first, so the built-in keys written after them win on any
        // shared key.
        childProperties.putProperties(generalParameter)
        val gid = queryGID()
        // A missing gid is sent as an empty string rather than left out.
        childProperties.putProperty("gid", gid ?: "")
        when (sdkOptions.region) {
            0 -> {
                childProperties.putProperty("oaid", getOAID())
            }
            1 -> {
                // If no GAID is available, the safe call yields null for device_id2.
                childProperties.putProperty("device_id2", getGAID()?.androidAdvertiserIdValue)
            }
            else -> {
            }
        }
        childProperties.putProperty("open_id", getOpenId())
        childProperties.putProperty("android_id", getAndroidID(applicationContext))
        childProperties.putProperty("t_log_id", UUID.randomUUID().toString())
        childProperties.putProperty("session_uuid", sessionUUID)
        childProperties.putProperty("timestamp", System.currentTimeMillis())
        // Example: the first track event in a process gets event_index 1, and the next gets 2.
        eventIndex++
        childProperties.putProperty("event_index", eventIndex)
        if (isAutomatically) {
            childProperties.putProperty("is_automatically_log", true)
        }

        // Common, dynamic and event properties are merged first, then applied over the built-in ones
        val userProperties = JSONObject()
        // Copied under LOCK so a concurrent addCommonProperty or clear cannot change the map
        // mid-copy. The dynamic provider is read below without the lock.
        LOCK.withLock { userProperties.putProperties(commonProperties, override = true) }
        val dynamicEventProperties = dynamicProperties?.dynamicProperties
        TapCoreKit.filterProperties("Event[$eventName] dynamicProperties Error", dynamicEventProperties)
        // Precedence is event > dynamic > common. For example, common {"level":1} with event
        // {"level":2} yields level 2.
        userProperties.putProperties(dynamicEventProperties, override = true)
        TapCoreKit.filterProperties("Event[$eventName] Properties Error", eventProperties)
        userProperties.putProperties(eventProperties, override = true)
        // Decides whether caller keys may replace built-in ones. With false, a caller
        // "timestamp":0 is ignored and the current time stays.
        if (sdkOptions.overrideBuiltInParameters) {
            childProperties.putProperties(userProperties, override = true)
        } else {
            childProperties.putProperties(userProperties, override = false)
        }
        return TapEventBean(eventType.type, eventName, sendProperties)
    }

    private fun validateInitialized() {
        if (!isInitialized()) {
            throw TapSdkNotInitializedException(
                "The TapEvent has not been initialized successfully, Please call TapTapSdk.init to initialize before calling."
            )
        }
    }

    private fun isInitialized(): Boolean = initialized.get()

    /**
     * An empty string counts as unset, the same as null.
     */
    internal fun validateUserId() {
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("TapTapEvent setUser method not called, please call setUser method first")
        }
    }

    /**
     * Same check as above, but the message names the calling method.
     */
    internal fun validateUserId(methodName: String) {
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("$methodName method called error, TapEvent.setUser method not called, please call setUser method first.")
        }
    }
}

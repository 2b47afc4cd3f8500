/*
 * Registers itself once with the activity lifecycle tracker, notes the time on each foreground
 * and, on each background, logs a play_game track event with the seconds since then.
 * elapsedRealtime counts from boot and ignores changes to the wall clock, so the durations do too.
 */
package com.taptap.sdk.db.event.playgame

import android.os.SystemClock
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/** While auto events are on, each return to the background logs how long the game was played, in seconds. */
internal object TapPlayGameDurationTracker : TapActivityLifecycleTracker.AppLifecycleCallback {
    /**
     * compareAndSet lets only the first of several concurrent calls register.
     */
    private val initialized = AtomicBoolean(false)
    @Volatile
    private var autoEventEnable = false
    private var foregroundSince = 0L

    fun initializeIfNotInitialized() {
        if (initialized.compareAndSet(false, true)) {
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(this)
        }
    }

    fun setAutoEventEnable(enable: Boolean) {
        autoEventEnable = enable
    }

    override fun onForeground() {
        foregroundSince = SystemClock.elapsedRealtime()
    }

    override fun onBackground() {
        if (!autoEventEnable) return
        // Whole seconds, rounded down: 125999 ms gives 125.
        val duration = (SystemClock.elapsedRealtime() - foregroundSince) / 1000
        TapEventLogger.logEventInner(TapEventType.TRACK, "play_game", true, JSONObject().put("duration", duration))
    }
}

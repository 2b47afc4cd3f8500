/*
 * Counts started activities to turn per-activity start and stop events into app-wide foreground
 * and background events. Only the transitions from 0 to 1 and from 1 to 0 reach the registered
 * callbacks.
 */
package com.taptap.sdk.kit.internal.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities (TapTapKit registers it) and tells its callbacks when the app comes
 * to the foreground (its first started activity) and goes to the background (its last stopped one).
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    interface AppLifecycleCallback {
        fun onForeground()

        fun onBackground()
    }

    /**
     * Iteration works on a snapshot, so a callback that registers from inside onForeground does
     * not disturb the loop in progress.
     */
    private val callbacks = CopyOnWriteArrayList<AppLifecycleCallback>()
    /**
     * Started activities minus stopped ones. It is changed only by the lifecycle callbacks, which
     * Android delivers on the main thread.
     */
    private var startedActivities = 0

    /** A callback registered while the app is in the foreground hears of it at once. */
    fun registerActivityLifecycleCallbacks(callback: AppLifecycleCallback) {
        // addIfAbsent makes a repeat registration a no-op, so a callback already present is not
        // told onForeground a second time.
        if (callbacks.addIfAbsent(callback) && startedActivities > 0) callback.onForeground()
    }

    override fun onActivityStarted(activity: Activity) {
        // The post-increment means the check sees the old count. For example, A starts (0 to 1,
        // foreground), then B starts over it (1 to 2, no event).
        if (startedActivities++ == 0) callbacks.forEach { it.onForeground() }
    }

    override fun onActivityStopped(activity: Activity) {
        // When moving from A to B, B starts before A stops. The count goes 1, 2, 1, and no
        // background event fires.
        if (--startedActivities == 0) callbacks.forEach { it.onBackground() }
    }

    /**
     * The remaining lifecycle events play no part in the count.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

/*
 * Holds the application context for the SDK and registers the activity lifecycle tracker with the
 * application.
 */
package com.taptap.sdk.kit.internal

import android.app.Application
import android.content.Context
import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker

object TapTapKit {
    lateinit var context: Context
        private set

    /** Whether the SDK talks to the R&D servers instead of the public ones. */
    @JvmStatic
    var isRND: Boolean = false

    fun init(context: Context) {
        val application = context.applicationContext as Application
        // Registers only on the first init or when a different Application is passed in, so
        // repeated init calls do not add the tracker twice.
        if (!this::context.isInitialized || this.context !== application) {
            application.registerActivityLifecycleCallbacks(TapActivityLifecycleTracker)
        }
        this.context = application
    }
}

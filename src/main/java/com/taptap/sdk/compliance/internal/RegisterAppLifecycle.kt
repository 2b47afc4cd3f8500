/*
 * Registers the compliance lifecycle callback with the activity tracker only while canPlay is
 * true.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.utils.TapActivityLifecycleTracker

internal suspend fun registerAppLifecycleIfCanPlay() {
    if (TapComplianceInternal.canPlay) {
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(TapComplianceInternal.appLifecycleCallback)
    }
}

/*
 * Helpers shared by the SDK tests: a loop that drains the main looper until a condition holds, and
 * a callback that records everything it is told, in order.
 */
package com.taptap.sdk

import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main thread's tasks until [done], as the app's main loop would. */
fun awaitMain(done: () -> Boolean) {
    // Up to 1000 rounds with a 10 ms sleep each, so roughly ten seconds plus task time before
    // failing.
    repeat(1000) {
        // idle runs the tasks already queued on the main looper. The sleep gives background
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/** Records what a callback was told: the result, the failure's message, or "cancel". */
open class Recorder<T> : TapTapCallback<T> {
    /**
     * Results, failure messages and "cancel" share one list, so a test can assert the whole
     * sequence at once.
     */
    val told = mutableListOf<Any?>()

    override fun onSuccess(result: T) {
        told += result
    }

    override fun onFail(exception: TapTapException) {
        // Only the message is kept; a null message is recorded as null.
        told += exception.message
    }

    override fun onCancel() {
        told += "cancel"
    }
}

/*
 * Thin wrappers over android.util.Log with a caller-given tag; in logd and logi a null message
 * prints as "null".
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    @JvmStatic
    fun logd(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun logi(tag: String, msg: Any?) {
        Log.i(tag, msg.toString())
    }

    @JvmStatic
    fun loge(tag: String, msg: String? = null, exception: Throwable? = null) {
        // Falls back to the exception's message, then to an empty string.
        Log.e(tag, msg ?: exception?.message ?: "", exception)
    }
}

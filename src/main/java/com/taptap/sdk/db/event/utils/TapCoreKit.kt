/*
 * Checks for the event API, plus JSONObject helpers for building properties. filterProperties
 * throws TapSdkException at the first bad entry, and the helpers skip nulls, merge objects or
 * create nested ones.
 */
package com.taptap.sdk.db.event.utils

import android.os.Looper
import com.taptap.sdk.kit.internal.exception.TapSdkException
import org.json.JSONObject

internal object TapCoreKit {
    /** Keys must not be empty; values must be strings, numbers or booleans. */
    fun filterProperties(message: String, properties: JSONObject?) {
        properties?.keys()?.forEach { key ->
            val value = properties.opt(key)
            // JSONObject.NULL, a nested object and an array all fail; the key order decides which
            // bad key is reported.
            if (key.isEmpty() || !(value is String || value is Number || value is Boolean)) {
                throw TapSdkException("$message: property [$key] = $value")
            }
        }
    }

    fun assertIsNotMainThread() {
        // Compares loopers, so any thread other than the main one passes, even one without a
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) throw TapSdkException("Not to be called on the main thread")
    }

    fun assertEventName(eventName: String?) {
        // Null and empty fail alike; a name of only spaces passes.
        if (eventName.isNullOrEmpty()) throw TapSdkException("The event name must not be empty")
    }
}

/** A null value is left out. */
internal fun JSONObject.putProperty(key: String, value: Any?) {
    // This prevents JSONObject.put from removing an existing key, which it does when given null.
    if (value != null) put(key, value)
}

/** Without [override], keys already here keep their values. */
internal fun JSONObject.putProperties(other: JSONObject?, override: Boolean = true) {
    // Example: this holds a=1 and other holds a=2 and b=3; with override the result is a=2 and
    // b=3, without it a=1 and b=3.
    other?.keys()?.forEach { key ->
        if (override || !has(key)) put(key, other.get(key))
    }
}

/** The child object under [key], made when missing. */
internal fun JSONObject.obtainJSONObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }

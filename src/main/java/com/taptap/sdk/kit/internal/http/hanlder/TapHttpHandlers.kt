/*
 * Supplies the pieces the HTTP call plugs in: a parser that turns a body into a value or throws, a
 * retry policy that picks the wait after a thrown error, and a backoff schedule. The default retry
 * policy consults the backoff only for IOExceptions, so what the parser throws ends the call at
 * once.
 */
package com.taptap.sdk.kit.internal.http.hanlder

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.io.IOException

/**
 * A throw from parse counts as a failed attempt, and the call passes it to the retry policy.
 */
abstract class TapHttpParser<T> {
    abstract fun parse(body: String): T

    /**
     * The SDK servers' body, {"success": ..., "data": {...}}: data goes to [block]. success false,
     * or null from the block, is a failure with the server's message.
     */
    class SdkDefaultParser<T>(private val block: (JsonObject?) -> T?) : TapHttpParser<T>() {
        override fun parse(body: String): T {
            // A body that is not a JSON object throws from parseToJsonElement or jsonObject.
            // Neither error is an IOException, so SdkDefault does not retry it.
            val json = TapJson.json.parseToJsonElement(body).jsonObject
            // data is null when the key is missing or holds something other than an object, such
            // as JSON null or an array.
            val data = json["data"] as? JsonObject
            // A missing success, a non-primitive one, or one that does not read as true (e.g.
            // false or 1) fails.
            if ((json["success"] as? JsonPrimitive)?.booleanOrNull != true) {
                // The message falls back to "Request failed" when data or msg is missing, or when
                // msg is JSON null.
                throw TapTapException((data?.get("msg") as? JsonPrimitive)?.contentOrNull ?: "Request failed")
            }
            // A null from block fails as well, with the data object printed in the message.
            return block(data) ?: throw TapTapException("Unexpected data: $data")
        }
    }
}

abstract class TapHttpRetry {
    /** The wait in milliseconds before the next attempt, or null to give up. */
    abstract fun retryDelay(error: Throwable, attempt: Int): Long?

    /** Retries what failed on the way (IOException) as the backoff allows; the server's answers stand. */
    class SdkDefault(private val backoff: TapHttpBackoff) : TapHttpRetry() {
        // attempt is passed through unchanged, so the backoff sees 1 for the first retry.
        override fun retryDelay(error: Throwable, attempt: Int) = if (error is IOException) backoff.delayMillis(attempt) else null
    }
}

abstract class TapHttpBackoff {
    /** The wait before retry number [attempt] (from 1), or null for no more retries. */
    abstract fun delayMillis(attempt: Int): Long?

    class None : TapHttpBackoff() {
        // Null even for attempt 1, so this backoff never retries a failure.
        override fun delayMillis(attempt: Int): Long? = null
    }

    /** Three retries, after 1, 2 and 4 seconds. */
    class Default : TapHttpBackoff() {
        /**
         * Shifting 1000 left by attempt - 1 doubles the wait each time. Attempt 4 and above give
         * null, so a call makes at most four tries in all.
         */
        override fun delayMillis(attempt: Int): Long? = if (attempt <= 3) 1000L shl (attempt - 1) else null
    }
}

/*
 * Removes the four dashes from a random UUID's 36-character text, leaving its hex digits.
 */
package com.taptap.sdk.kit.internal.extensions

import java.util.UUID

object StringExtKt {
    /** 32 hex characters, new on every call. */
    fun generateSessionId(): String = UUID.randomUUID().toString().replace("-", "")
}

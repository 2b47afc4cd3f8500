/*
 * dispatchMain runs a block on the main thread from inside a coroutine; getRandomString draws each
 * character independently from letters and digits.
 */
package com.taptap.sdk.compliance.extensions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dispatchMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

private const val RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

/**
 * A length of 0 or less gives an empty string, because the range is then empty.
 */
internal fun getRandomString(length: Int): String = (1..length).map { RANDOM_CHARS.random() }.joinToString("")

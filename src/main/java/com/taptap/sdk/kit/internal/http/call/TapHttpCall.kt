/*
 * Runs one request as a suspend call on the IO dispatcher: it executes the param, parses the body,
 * and offers each failure to the retry policy. The policy either names a wait before the next try
 * or ends the loop, and the last result is returned either way.
 */
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpParam
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TapHttpCall<T>(
    private val param: TapHttpParam,
    private val parser: TapHttpParser<T>,
    private val retry: TapHttpRetry,
) {
    /** Sends the request off the caller's thread, retrying as [retry] says, and parses the answer. */
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) {
        var attempt = 0
        var result: Result<T>
        do {
            // Executing and parsing both sit inside runCatching, so a transport error and a parse
            // or server failure alike become a failed Result for the retry policy.
            result = runCatching { parser.parse(param.execute()) }
            // attempt counts failures from 1, and a success or a null delay breaks out. With
            // SdkDefault over Default and repeated IOExceptions, it waits 1000, 2000 and 4000 ms,
            // and the fourth failure is returned.
            val wait = result.exceptionOrNull()?.let { retry.retryDelay(it, ++attempt) } ?: break
            delay(wait)
        } while (true)
        result
    }
}

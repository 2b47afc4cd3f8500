/*
 * A TapTapCallback base for HTTP results that adds nothing of its own.
 */
package com.taptap.sdk.login.internal.net

import com.taptap.sdk.kit.internal.callback.TapTapCallback

abstract class HttpCallback<T> : TapTapCallback<T>

/*
 * A hierarchy of exceptions: catching TapTapException also catches TapSdkException and
 * TapSdkNotInitializedException.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException(message: String) : Exception(message)

open class TapSdkException(message: String) : TapTapException(message)

class TapSdkNotInitializedException(message: String) : TapSdkException(message)

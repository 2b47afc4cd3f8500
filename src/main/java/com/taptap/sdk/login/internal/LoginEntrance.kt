/*
 * A fixed set of login entrances, with no data of their own.
 */
package com.taptap.sdk.login.internal

internal enum class LoginEntrance {
    CLOUD,
    CLIENT,
    WEB,
}

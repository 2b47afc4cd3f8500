/*
 * Holds what the login screen needs to build its page: client, scopes, state, flags, and a PKCE
 * pair made once per request.
 */
package com.taptap.sdk.login.internal.bean

import java.io.Serializable
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Rides the login screen's Intent. */
class LoginRequest(
    val state: String,
    val clientId: String,
    val requestedScope: Array<String>,
    val version: String,
    val info: String,
    val trackInfo: String,
    val regionType: Int,
    val preapproved: Boolean,
    val isAuth: Boolean,
) : Serializable {
    /** PKCE: the token exchange proves this secret; the web page only sees its S256 challenge. */
    val codeVerifier: String = base64Url(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /**
     * Recomputed on each read from codeVerifier alone, so every read, including one after
     * deserialization, gives the same value.
     */
    val codeChallenge: String
        get() = base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray()))

    /**
     * URL-safe Base64 without = padding, so 32 random bytes give a 43-character verifier, and the
     * 32-byte SHA-256 digest gives a 43-character challenge.
     */
    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/*
 * Signs a request for an AccessToken by building its MAC Authorization header from the token's kid
 * and mac key.
 */
package com.taptap.sdk.login.internal.util

import java.net.URL
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CodeUtil {
    /**
     * The MAC Authorization header: mac is the Base64 HMAC-SHA1, under [macKey], of ts, nonce, the
     * method, the path with its query, the host and the port, each on its own line. Null when the
     * URL can't be read.
     */
    fun getAuthorization(url: String, method: String, kid: String, macKey: String): String? = try {
        // URL throws on input it cannot parse, and the catch below turns that into null.
        val uri = URL(url)
        // ts is in whole seconds.
        val ts = System.currentTimeMillis() / 1000
        // The nonce is the first 8 characters of a random UUID, which are always hex.
        val nonce = UUID.randomUUID().toString().substring(0, 8)
        val port = if (uri.port == -1) uri.defaultPort else uri.port
        // uri.file is the path with its query, e.g. /v1/me?x=1. The text ends with two newlines.
        val text = "$ts\n$nonce\n$method\n${uri.file}\n${uri.host}\n$port\n\n"
        // The key is macKey's UTF-8 bytes as they are; it is not Base64-decoded first.
        val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1")) }
        // Standard Base64 with padding, so the 20-byte HMAC-SHA1 gives 28 characters.
        val mac = Base64.getEncoder().encodeToString(hmac.doFinal(text.toByteArray()))
        "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
    } catch (e: Exception) {
        // Any failure here gives null, so callers must handle a missing header.
        null
    }
}

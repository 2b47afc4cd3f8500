/*
 * Checks what m.vv gives for a JSON payload by decrypting it independently with AES/CBC. It also
 * checks that null, empty or short inputs give empty or null results rather than throwing.
 */
package com.bytedance.sdk.openadsdk.api.plugin.p

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class PayloadEncryptionTest {
    @Test
    fun payloadDecryptsWithTheKeyHalvesSwappedBack() {
        val data = JSONObject().put("event", "show").put("count", 2)
        // The test expects a JSONObject carrying cypher and message.
        val result = m.vv(data)
        assertEquals(3, result.getInt("cypher"))
        val message = result.getString("message")
        assertEquals('3', message[0])
        // Layout the test expects: character 0 is '3', characters 1 to 32 are a 32-character key,
        // 33 to 48 are a 16-character IV, and the rest is Base64 ciphertext.
        val key = message.substring(1, 33)
        val iv = message.substring(33, 49)
        // The key and IV are lowercase hex, so toByteArray gives 32 and 16 ASCII bytes: an AES-256
        // key and a full-size IV.
        assertEquals(true, Regex("[0-9a-f]{48}").matches(key + iv))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key is used with its two 16-character halves swapped: for halves A and B in the
        // message, decryption uses B followed by A.
        val swapped = key.substring(16) + key.substring(0, 16)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(swapped.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        // The plaintext must equal data.toString() exactly.
        assertEquals(data.toString(), String(cipher.doFinal(Base64.getDecoder().decode(message.substring(49)))))
    }

    @Test
    fun nullOrEmptyPayloadIsNotEncrypted() {
        // The casts choose between the JSONObject and String overloads for a null argument. A null
        // JSONObject must give an object with no keys.
        assertEquals(0, m.vv(null as JSONObject?).length())
        assertEquals("", m.vv(""))
        assertNull(m.vv(null as String?))
        // With these short strings the call must return null rather than throw.
        assertNull(vv.vv("data", "short iv", "short key"))
    }
}

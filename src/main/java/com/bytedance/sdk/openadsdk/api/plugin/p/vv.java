/*
 * Because the IV comes from the caller, the same data, key and IV always produce the same Base64
 * output. Every failure ends in the catch, so callers must be ready for null.
 */
package com.bytedance.sdk.openadsdk.api.plugin.p;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class vv {

    /**
     * AES/CBC/PKCS5Padding with the key's and the IV's bytes; the cipher text in Base64, or null
     * when encryption fails.
     */
    public static String vv(String data, String iv, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // AES needs a key of 16, 24 or 32 bytes and CBC an IV of 16 bytes, counted in UTF-8,
            // so a string with multi-byte characters can exceed its character count; a wrong
            // length makes init throw.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // PKCS5 padding always adds 1 to 16 bytes, so 5 input bytes become one 16-byte block
            // and 24 Base64 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}

package com.bytedance.sdk.openadsdk.api.plugin.p;

import android.text.TextUtils;

import com.bytedance.JProtect;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

/**
 * 负责加密前的数据包装: 随机生成 key 与 IV，交换 key 的前后两半后用于加密，
 * 并把原始 key、IV 拼接在密文前。
 */
public class m {

    /**
     * 加密输入数据，结果格式为 "3" + key + iv + 密文。
     */
    @JProtect
    public static String vv(String payload) {
        // Null or empty input is returned as is, with no prefix.
        if (TextUtils.isEmpty(payload)) {
            return payload;
        }
        String secretKey = vv();
        String swappedKey = vv(secretKey, 32);
        String iv = m();
        // Encryption only runs when both the swapped key and the IV exist; when it fails, null
        // lets the caller fall back to the plain text. The unswapped key goes into the output, so
        // the reader must swap it again.
        String encrypted = (swappedKey != null && iv != null) ? vv.vv(payload, iv, swappedKey) : null;
        return encrypted == null ? null : "3" + secretKey + iv + encrypted;
    }


    /**
     * 对 payload 进行加密，失败时回退为明文（cypher 为 0）。
     */
    @JProtect
    public static JSONObject vv(JSONObject data) {
        JSONObject result = new JSONObject();
        // Null input gives an empty object with neither "message" nor "cypher".
        if (data == null) {
            return result;
        }
        try {
            String encryptedMessage = vv(data.toString());
            if (!TextUtils.isEmpty(encryptedMessage)) {
                result.put("message", encryptedMessage);
                result.put("cypher", 3);
            } else {
                result.put("message", data.toString());
                result.put("cypher", 0);
            }
        } catch (Throwable ignored) {
            try {
                result.put("message", data.toString());
                result.put("cypher", 0);
            } catch (Throwable ignored2) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns a 32-character key from 16 random bytes; any other length counts as a failure and
     * yields null.
     */
    public static String vv() {
        String random = vv(16);
        if (random == null) {
            return null;
        }
        return random.length() == 32 ? random : null;
    }

    // 交换字符串的前后两半，长度不符时返回 null
    public static String vv(String key, int length) {
        if (key == null || key.length() != length) {
            return null;
        }
        int mid = length / 2;
        return key.substring(mid, length) + key.substring(0, mid);
    }

    /**
     * Returns a 16-character IV from 8 random bytes; any other length yields null.
     */
    public static String m() {
        String random = vv(8);
        if (random == null) {
            return null;
        }
        return random.length() == 16 ? random : null;
    }

    /**
     * Returns null on any exception, including a negative size.
     */
    public static String vv(int byteSize) {
        // 统一使用强随机生成器
        Random random = secureRandom();
        try {
            byte[] bytes = new byte[byteSize];
            random.nextBytes(bytes);
            return p.vv(bytes);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * getInstanceStrong throws when the platform has no strong algorithm configured; the default
     * SecureRandom is used instead.
     */
    private static SecureRandom secureRandom() {
        try {
            return SecureRandom.getInstanceStrong();
        } catch (Throwable ignored) {
            return new SecureRandom();
        }
    }
}

/*
 * Builds hex text one byte at a time; %02x formats a negative byte such as -1 as ff, with no sign,
 * and an empty array gives an empty string.
 */
package com.bytedance.sdk.openadsdk.api.plugin.p;

public class p {

    /**
     * Lower-case hex, two characters a byte.
     */
    public static String vv(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

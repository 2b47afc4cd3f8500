/*
 * Layout resource ID that PrivacyActivity inflates with setContentView.
 */
package com.ixlarix.phxx;

public final class R$layout {
    public static int activity_privacy=0x7f0b001d;

}

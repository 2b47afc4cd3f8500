/*
 * Integer view IDs that PrivacyActivity passes to findViewById for its widgets.
 */
package com.ixlarix.phxx;

public final class R$id {
    public static int btn_agree=0x7f080063;

    public static int btn_disagree=0x7f080064;


    public static int tv_agreement=0x7f080203;

}

/*
 * The three overloads share one name and differ only in their arguments: one reports later to an x
 * callback, one answers at once with a boolean, and one takes the result arguments.
 */
package com.ss.android.download.api.config;

import android.app.Activity;
import android.content.Context;

/**
 * Checks and requests permissions for the download SDK.
 */
public interface wv {
    void vv(Activity activity, String[] permissions, x callback);

    boolean vv(Context context, String permission);

    /** The Activity's onRequestPermissionsResult is handed on here. */
    void vv(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}

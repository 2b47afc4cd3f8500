/*
 * Handles runtime permissions. A request stores the callback and asks the activity for the
 * permissions, and the later result goes to that stored callback based only on the first
 * permission's outcome.
 */
package com.ss.android.download.api.vv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ss.android.download.api.config.wv;
import com.ss.android.download.api.config.x;

public class m implements wv {

    private x callback;

    @Override
    public void vv(@NonNull Activity activity, @NonNull String[] permissions, x callback) {
        this.callback = callback;
        // Request code 1 is fixed, and the result method does not check the code it receives.
        activity.requestPermissions(permissions, 1);
    }

    @Override
    public boolean vv(@Nullable Context context, @NonNull String permission) {
        if (context != null) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        // A null context counts as not granted.
        return false;
    }

    @Override
    public void vv(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are dropped when the array is empty, such as for a cancelled request, or when no
        // request has stored a callback yet.
        if (grantResults.length > 0 && callback != null) {
            int state = grantResults[0];
            if (state == PackageManager.PERMISSION_DENIED) {
                callback.vv(permissions[0]);
            } else if (state == PackageManager.PERMISSION_GRANTED) {
                callback.vv();
            }
        }
    }
}

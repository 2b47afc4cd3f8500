package com.ss.android.download.api.config;

/**
 * The outcome of a permission request.
 */
public interface x {
    /** Granted. */
    void vv();

    /** Denied: the permission's name. */
    void vv(String permission);
}

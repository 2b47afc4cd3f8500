// Stand-in for the ad SDK's entry (TTAdSdk): no ad network is here. It answers from its input:
// start fails when init was not called or the app id is empty, else it succeeds.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public class TTAdSdk {
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private static TTAdConfig config;
    private static boolean started;

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        started = false;
    }

    public static void start(Callback callback) {
        if (config == null) {
            callback.fail(4000, "TTAdSdk.init was not called");
        } else if (TextUtils.isEmpty(config.appId)) {
            callback.fail(4001, "app id is empty");
        } else {
            started = true;
            callback.success();
        }
    }

    public static boolean isSdkReady() {
        return started;
    }

    /**
     * The context is ignored here; the ad SDK builds its loader with it.
     */
    public static TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}

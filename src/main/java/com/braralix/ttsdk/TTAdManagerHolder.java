/*
 * Sets up the ad SDK with the given app id and mediation turned on, then starts it and passes the
 * outcome to the script side through JsbBridge. initialize is the one public entry point, and the
 * config is rebuilt on each call with the app id as its only caller-supplied value.
 */
package com.braralix.ttsdk;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.cocos.lib.JsbBridge;

public class TTAdManagerHolder {
    public void initialize(Context applicationContext, String appId){
        initMediationAdSdk(applicationContext, appId);
    }

    // Initializes the SDK and reports the result to the script side via "onInit"
    private void initMediationAdSdk(Context applicationContext, String appId){
        // start comes after init so the SDK starts with the config just built; the result arrives
        // only through the callback below.
        TTAdSdk.init(applicationContext, buildConfig(applicationContext, appId));
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                System.out.println("初始化成功");
                JsbBridge.sendToScript("onInit","true");
            }
            @Override
            public void fail(int code, String msg) {
                System.out.println("初始化失败");
                // The failure code and message are not passed on, so the script sees only the
                // string false.
                JsbBridge.sendToScript("onInit","false");
            }
        });
    }



    private static TTAdConfig buildConfig(Context context, String appId) {

        return new TTAdConfig.Builder()
                .appId(appId)
                .appName("APP测试媒体")
                .debug(false)
                .useMediation(true)
                .build();
    }
}

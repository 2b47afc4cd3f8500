/*
 * Keeps at most one loaded rewarded video ready and answers every show request with an
 * onRewardVideoAd message to the script: "true" only when the reward was verified, "false" when it
 * was not or when the load failed. The constructor starts the first load. A request either plays
 * the ready ad or sets showWhenLoaded, so that the load callback plays it or reports the failure.
 * show hands the ad off, clears the slot and starts the next load. Together, ad, loading and
 * showWhenLoaded decide whether a request plays, waits or fails.
 */
package com.braralix.ttsdk;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.cocos.lib.JsbBridge;

public class TTSdkRewardedVideoAd {
    private final Activity activity;
    private final String codeId;
    private TTRewardVideoAd ad;
    /**
     * True from the start of a load until either load callback, so a request made during a load
     * waits for it instead of starting a second one.
     */
    private boolean loading;
    /**
     * Set when a request finds no ad ready; the next load result answers it and clears it.
     */
    private boolean showWhenLoaded;
    /**
     * Reset for each show and set by onRewardVerify; read only when the ad closes.
     */
    private boolean rewarded;

    public TTSdkRewardedVideoAd(Activity activity, String codeId) {
        this.activity = activity;
        this.codeId = codeId;
        load();
    }

    // Tells the script the outcome as "onInit" does: "true" when the reward was granted.
    public void showRewardVideoAd() {
        if (ad != null) {
            show();
        } else {
            showWhenLoaded = true;
            if (!loading) {
                load();
            }
        }
    }

    private void load() {
        loading = true;
        // Each load makes a fresh TTAdNative from the Activity.
        TTAdSdk.createAdNative(activity).loadRewardVideoAd(codeId, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                System.out.println("激励视频加载失败: " + code + " " + message);
                loading = false;
                // Only a waiting request gets the "false" answer; a failed load with no request
                // pending reports nothing, and the next request starts a new load.
                if (showWhenLoaded) {
                    showWhenLoaded = false;
                    JsbBridge.sendToScript("onRewardVideoAd", "false");
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd loaded) {
                loading = false;
                ad = loaded;
                if (showWhenLoaded) {
                    showWhenLoaded = false;
                    show();
                }
            }
        });
    }

    private void show() {
        // Held locally because ad is cleared next, while the listener and the show call still need
        // this instance.
        TTRewardVideoAd shown = ad;
        // A rewarded video shows once; the next one loads while this one plays.
        ad = null;
        // Cleared so that a reward verified for an earlier video cannot count for this one.
        rewarded = false;
        shown.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onRewardVerify(boolean rewardVerify) {
                rewarded = rewardVerify;
            }

            @Override
            public void onAdClose() {
                // Sent once per shown ad, when it closes, whether or not the reward was verified
                // before then.
                JsbBridge.sendToScript("onRewardVideoAd", rewarded ? "true" : "false");
            }
        });
        shown.showRewardVideoAd(activity);
        load();
    }
}

// Stand-in for the ad SDK's rewarded video: no video plays; showing it reports show, reward and
// close on the main thread, as a video watched to its end would.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onRewardVerify(boolean rewardVerify);

        void onAdClose();
    }

    private RewardAdInteractionListener listener;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdShow();
                // The reward is always verified here, with the activity unused; the ad SDK reports
                // only after playback.
                listener.onRewardVerify(true);
                listener.onAdClose();
            }
        });
    }
}

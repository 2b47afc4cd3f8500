// Stand-in for the ad SDK's ad loader: a rewarded video loads for a non-empty code id once the SDK
// has started; the answer comes on the main thread, as an ad network's would.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public void loadRewardVideoAd(String codeId, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!TTAdSdk.isSdkReady()) {
                listener.onError(4002, "TTAdSdk has not started");
            } else if (TextUtils.isEmpty(codeId)) {
                listener.onError(4003, "code id is empty");
            } else {
                // Succeeds at once here, whereas the ad SDK fetches the ad over the network.
                listener.onRewardVideoAdLoad(new TTRewardVideoAd());
            }
        });
    }
}

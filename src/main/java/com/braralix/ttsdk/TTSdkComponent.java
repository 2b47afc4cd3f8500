/*
 * Routes events sent from the script side to Android actions: showing a toast, setting up the ad
 * SDK, or playing a rewarded video ad. The constructor installs a JsbBridge callback that parses
 * each event's data as JSON and chooses a branch by event name. The rewarded ad object is kept in
 * a field between events.
 */
package com.braralix.ttsdk;

import android.app.Activity;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.lib.GlobalObject;
import com.cocos.lib.JsbBridge;

public class TTSdkComponent {
    TTSdkRewardedVideoAd mTTRewardedVideoAd = null;
    public TTSdkComponent(Activity activity){
        JsbBridge.setCallback(new JsbBridge.ICallback() {
            @Override
            public void onScript(String event, String data) {
                JSONObject jsonObject = JSON.parseObject(data);
                if(event.equals("showToast")){
                    String content = jsonObject.getString("content");
                    // The toast is posted to the UI thread, since Android shows toasts from that
                    // thread.
                    GlobalObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity,content,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(event.equals("init")){
                    TTAdManagerHolder ttAdManagerHolder = new TTAdManagerHolder();
                    String appId = jsonObject.getString("appId");
                    ttAdManagerHolder.initialize(activity, appId);
                }else if(event.equals("showRewardVideoAd")){
                    // The rewarded video ad is created once and reused afterwards
                    if(mTTRewardedVideoAd==null){
                        // codeId is read only on the first showRewardVideoAd event, so later
                        // events keep using the first ad's codeId.
                        String codeId = jsonObject.getString("codeId");
                        mTTRewardedVideoAd = new TTSdkRewardedVideoAd(activity,codeId);
                    }
                    if(mTTRewardedVideoAd!=null){
                        mTTRewardedVideoAd.showRewardVideoAd();
                    }
                }
            }
        });
    }
}

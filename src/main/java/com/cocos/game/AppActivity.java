/*
 * After the Cocos activity runs its own onCreate, this creates one TTSdkComponent bound to this
 * Activity and keeps it in a field.
 */
package com.cocos.game;

import android.os.Bundle;

import com.braralix.ttsdk.TTSdkComponent;
import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    private TTSdkComponent ttSdkComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Joins the script bridge: the script's messages reach the ad SDK from here on.
        ttSdkComponent = new TTSdkComponent(this);
    }
}

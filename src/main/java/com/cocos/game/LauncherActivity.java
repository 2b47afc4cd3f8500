/*
 * Sends the app to one of two screens based on a stored consent flag, then finishes itself so Back
 * never returns to this routing step.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
        // The default of false means a fresh install or cleared app data always goes to the
        // privacy screen first.
        boolean hasAgreed = prefs.getBoolean("has_agreed", false);

        if (hasAgreed) {
            Intent intent = new Intent(this, AppActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        }
        finish(); // 关闭当前中间页
    }
}

/*
 * Shows the consent screen. The agreement text gets two tappable titles that open web pages. Agree
 * writes the flag that LauncherActivity reads and moves on to the main screen, while Disagree
 * closes every activity in the task. The preference file name and key used here must match the
 * ones read at launch.
 */
package com.cocos.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlarix.phxx.R$id;
import com.ixlarix.phxx.R$layout;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R$layout.activity_privacy);

        // This runs after setContentView because it looks up the agreement TextView in the
        // inflated layout.
        setupAgreementLinks();
        // 同意按钮点击事件
        Button btnAgree = findViewById(R$id.btn_agree);
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存同意状态
                SharedPreferences prefs = getSharedPreferences("privacy_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("has_agreed", true);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the click handler does not block.
                editor.apply();

                // 直接跳转主界面
                Intent intent = new Intent(PrivacyActivity.this, AppActivity.class);
                startActivity(intent);
                // Finishing takes the consent screen off the back stack.
                finish();
            }
        });

        // 取消按钮点击事件
        Button btnDisagree = findViewById(R$id.btn_disagree);
        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出软件
                finishAffinity(); // 直接退出
            }
        });
    }

    private void setupAgreementLinks() {
        TextView tvAgreement = findViewById(R$id.tv_agreement);
        String originalText = tvAgreement.getText().toString();

        SpannableString spannableString = new SpannableString(originalText);

        // 用户协议点击事件
        int userAgreementStart = originalText.indexOf("《用户协议》");
        // The layout text must contain this title. Its index plus its length gives an exclusive
        // end; for example, a start of 10 gives an end of 16 for the six-character title.
        int userAgreementEnd = userAgreementStart + "《用户协议》".length();

        ClickableSpan userAgreementClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/agreement.html"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                // The base call applies the default link styling first, and then underline and
                // dark blue mark the span as a link.
                ds.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
        };

        spannableString.setSpan(userAgreementClick, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 隐私政策点击事件
        int privacyPolicyStart = originalText.indexOf("《隐私政策》");
        // The privacy title must also be in the text, and its end is worked out the same way.
        int privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length();

        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/privacy.html"));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getResources().getColor(android.R.color.holo_blue_dark));
            }
        };

        spannableString.setSpan(privacyPolicyClick, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

}

/*
 * Shows the password-reset page in an in-app WebView. initView sets the title and enables
 * JavaScript before initData builds the link from the launching Intent's extras and loads it.
 * onBackPressed then walks that WebView's history before it lets the screen close.
 */
package com.example.ytqcwork.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.models.LogModel;

import java.net.URLEncoder;

/**
 * 忘记密码：the password-reset web page. Extras: "url" (HttpSettings.pwd_lost), "user" (employee
 * number) and "imei" (the DES-encrypted device id).
 */
public class PwdWebActivity extends LocaleActivity {
    private static final String TAG = "YT**PwdWebActivity";
    private WebView wv_show;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_web;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        super.initView();
        TextView tv_web_title = findViewById(R.id.tv_web_title);
        tv_web_title.setText("重置密码");
        wv_show = findViewById(R.id.wv_show);
        wv_show.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in a browser.
        wv_show.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String imei = intent.getStringExtra("imei");
        String user = intent.getStringExtra("user");
        try {
            // Only imei is URL-encoded, and url and user are appended as given: url "a", user
            // "1001" and imei "x+y" give a?user=1001&imei=x%2By. A null imei makes encode throw,
            // and the catch below logs it without loading anything.
            String link = url + "?user=" + user + "&imei=" + URLEncoder.encode(imei, "UTF-8");
            LogModel.i(TAG, "url:" + link);
            wv_show.loadUrl(link);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, then closes the screen.
        if (wv_show.canGoBack()) {
            wv_show.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

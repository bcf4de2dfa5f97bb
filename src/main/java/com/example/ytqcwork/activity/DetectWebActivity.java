/*
 * Shows the detection web page in a WebView: the DETECT address from HttpSettings with the current
 * user added as the empl query parameter, JavaScript turned on and links kept inside the screen;
 * back walks the page history before closing.
 */
package com.example.ytqcwork.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.UserModel;

/**
 * 检测：the detection web page for the current employee (side menu of PrimaryActivity).
 */
public class DetectWebActivity extends LocaleActivity {
    private static final String TAG = "YT**DetectWebActivity";
    private WebView wv_show;

    /**
     * Starts this screen from any context without extras; initData builds the address itself.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, DetectWebActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_web;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView() {
        super.initView();
        TextView tv_web_title = findViewById(R.id.tv_web_title);
        tv_web_title.setText("检测");
        wv_show = findViewById(R.id.wv_show);
        wv_show.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen, not in a browser.
        wv_show.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        super.initData();
        // For user "u01" the address becomes DETECT + "?empl=u01".
        String url = HttpSettings.DETECT + "?empl=" + UserModel.getUser(this);
        // The full address is logged before loading, including the user value.
        LogModel.i(TAG, "url:" + url);
        wv_show.loadUrl(url);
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

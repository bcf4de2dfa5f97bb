package com.example.ytqcwork.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.models.AppModel;
import com.example.ytqcwork.models.LogModel;

/**
 * 帮助：app name, version and short usage notes. Opened from the version text on the login screen.
 */
public class HelpActivity extends LocaleActivity {
    private static final String TAG = "YT**HelpActivity";
    private TextView tv_app_version;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_help;
    }

    @Override
    protected void initView() {
        super.initView();
        tv_app_version = findViewById(R.id.tv_app_version);
    }

    @Override
    protected void initData() {
        super.initData();
        try {
            // Same text as the login screen's tv_version: versionName-versionCode.
            Bundle version = AppModel.getAppVersion(this);
            tv_app_version.setText("版本：" + version.getString("name") + "-" + version.getString("code"));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }
}

/*
 * Shows a crash message passed in through the launching Intent, saves the Intent's crash text to a
 * local file through LogModel, then counts down ten seconds on screen before finishing all
 * activities and ending the process. onCreate runs initView, initIntent and initData in that
 * order, because initData reads both the views and the extras that the first two fill in. Back
 * presses are swallowed, so the countdown cannot be skipped that way.
 */
package com.example.ytqcwork.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ytqcwork.R;
import com.example.ytqcwork.models.LogModel;

/**
 * 所有异常捕获
 */
public class CrashActivity extends AppCompatActivity {
    private static final String TAG = "YT**CrashActivity";
    private long waitTime = 10000; //倒计时10秒
    private CountDownTimer countDownTimer;
    private TextView tv_prompt, tv_crash;
    private String data, show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_crash);
            initView();
            initIntent();
            initData();
        }catch (Exception e){
            LogModel.printLog(TAG, e);
        }
    }

    public void initData() {
        tv_crash.setText(show);
        // 保存日志到本地文件
        try{
            // If the data extra was absent, data is null and getBytes throws. The catch only logs
            // it, so the countdown still starts.
            LogModel.save(data.getBytes(),"crash");
        }catch(Exception e){
            LogModel.printLog(TAG,e);
        }
        LogModel.i(TAG, "wait_time:" + waitTime);
        countDownTimer = new CountDownTimer(waitTime, YTConstants.TIME_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, truncated: 9500 ms becomes 9.
                String time = String.valueOf((int)(millisUntilFinished / YTConstants.TIME_INTERVAL));
                tv_prompt.setText(getString(R.string.retry_later) + " " + time + " ");
            }

            @Override
            public void onFinish() {
                App.getInstance().finishAll();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        };
        countDownTimer.start();//开始计时
    }

    private void initIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            show = intent.getStringExtra("show");
            data = intent.getStringExtra("data");
            Log.i(TAG, "data:" + data);
        }
    }

    protected void initView() {
        tv_prompt = findViewById(R.id.tv_prompt);
        tv_crash = findViewById(R.id.tv_crash);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelling stops a pending onFinish from killing the process after this screen has
            // already been destroyed.
            countDownTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;//不执行父类点击事件
        }
        return super.onKeyDown(keyCode, event);//继续执行父类其他点击事件
    }
}

package com.example.ytqcwork.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.example.ytqcwork.models.AppModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Application: the context for context-free helpers, the list of live activities for finishAll,
 * the app folders, and the crash screen for uncaught exceptions.
 */
public class App extends Application {
    private static final String TAG = "YT**App";

    private static App instance;

    /**
     * Every activity between onCreate and onDestroy. PrimaryActivity and CrashActivity are not
     * LocaleActivity, so the list is kept through the lifecycle callbacks.
     */
    private final List<Activity> activityList = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        makeDirs();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityList.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }
        });
        initCrashHandler();
    }

    /**
     * Finishes every live activity.
     */
    public void finishAll() {
        // A copy, because finishing may remove entries through onActivityDestroyed.
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
    }

    /**
     * The code uses absolute paths under YTConstants, so their folders must exist.
     */
    private void makeDirs() {
        String[] paths = {YTConstants.FILE_DATABASE, YTConstants.FILE_RECORD,
                YTConstants.FILE_PICTURE, YTConstants.FILE_DOWNLOAD, YTConstants.FILE_EXPORT};
        for (String path : paths) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                LogModel.i(TAG, "mkdirs failed:" + path);
            }
        }
    }

    /**
     * Any uncaught exception opens CrashActivity with "show" (the text for the user) and "data"
     * (the full report, which CrashActivity saves).
     */
    private void initCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    LogModel.i(TAG, "uncaughtException:" + throwable.toString());
                    Intent intent = new Intent(App.this, CrashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("show", throwable.toString());
                    intent.putExtra("data", getCrashReport(thread, throwable));
                    startActivity(intent);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
                // A dead main thread cannot run CrashActivity, so the process ends here and the
                // system starts CrashActivity in a new one. After a worker-thread crash the app
                // keeps running until CrashActivity ends it.
                if (thread == Looper.getMainLooper().getThread()) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    private String getCrashReport(Thread thread, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        sb.append("time:").append(FormatModel.dataFormat(0)).append("\n");
        try {
            Bundle version = AppModel.getAppVersion(this);
            sb.append("version:").append(version.getString("name"))
                    .append("-").append(version.getString("code")).append("\n");
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
        sb.append("thread:").append(thread.getName()).append("\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        sb.append(writer.toString());
        return sb.toString();
    }
}

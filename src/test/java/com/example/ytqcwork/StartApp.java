package com.example.ytqcwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The start (README): Robolectric is the app's host. Starts the stand-in company server on the
 * address HttpSettings points at by default, opens the manifest's launcher activity and prints
 * what the screen shows. Not part of the test run (surefire's default names leave it out).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("port", 8089));
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // the host phone's device id
            Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID,
                    System.getProperty("device", TestSupport.DEVICE));
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("stand-in server: " + server.getBase());
            System.out.println("screen: " + launcher.getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            System.out.println("  " + v.getClass().getSimpleName() + " " + id + ": "
                    + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}

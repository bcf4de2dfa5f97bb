package com.example.ytqcwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ytqcwork.activity.LoginActivity;
import com.example.ytqcwork.activity.PrimaryActivity;

import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.models.SharedModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** Shared set-up for the Robolectric tests: the stand-in server, the device, waiting for workers. */
public final class TestSupport {

    /** The device id (ANDROID_ID) of the phone the tests run on. */
    public static final String DEVICE = "a1b2c3d4e5f60718";
    public static final String USER = "10001";
    public static final String PASSWORD = "pw123";
    public static final String APP_DIR = "/storage/emulated/0/Android/data/com.example.ytqcwork/";

    private TestSupport() {
    }

    /** A fresh stand-in server on a free port, with the app pointed at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = StandInServer.start(0);
        HttpSettings.setBase(server.getBase());
        return server;
    }

    /** A phone with no local data: databases, files and preferences removed, device id set. */
    public static Context freshDevice() {
        Context ctx = RuntimeEnvironment.getApplication();
        delete(new File(APP_DIR));
        new File(APP_DIR + "files/database/").mkdirs();
        SharedModel.getSP(ctx).edit().clear().commit();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        return ctx;
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Runs the main looper and waits (real time, for the worker threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast whose text contains the given part. */
    public static void waitForToast(String part) {
        waitFor("toast " + part, () -> {
            CharSequence t = ShadowToast.getTextOfLatestToast();
            return t != null && t.toString().contains(part);
        });
    }

    /** The message of the latest DialogModel dialog, or null. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        TextView message = d.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Signs employee 10001 in through the login screen: registered on the server, typed in, bt_login;
     * the first login downloads everything. Returns the PrimaryActivity it opens.
     */
    public static PrimaryActivity signIn(StandInServer server) throws Exception {
        freshDevice();
        server.register(USER, DEVICE, PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText(USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        waitFor("PrimaryActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (!PrimaryActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("login opened " + next);
        }
        return Robolectric.buildActivity(PrimaryActivity.class, next).setup().get();
    }

    public static void waitForDialog(String part) {
        waitFor("dialog " + part, () -> {
            String m = dialogMessage();
            return m != null && m.contains(part);
        });
    }
}

/*
 * Starts the app through its launch intent and checks the login screen that opens: the prefilled
 * device id and version, the show-password mask and the remember-password box. Each test begins on
 * a fresh device with a new server.
 */
package com.example.ytqcwork.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.models.SharedModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The launcher opens the login screen; show-password and remember-password work there. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // freshDevice returns the context whose package, shared preferences and launch intent the
        // tests use.
        ctx = TestSupport.freshDevice();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    private LoginActivity launch() throws Exception {
        // The launch intent must resolve to LoginActivity, and the activity is built from the
        // class that the intent names.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = (LoginActivity) Robolectric
                .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(LoginActivity.class), launch)
                .setup().get();
        TestSupport.waitFor("login screen", () -> true);
        return activity;
    }

    @Test
    public void launcherShowsDeviceIdAndVersion() throws Exception {
        LoginActivity a = launch();
        assertEquals(TestSupport.DEVICE, ((EditText) a.findViewById(R.id.et_id)).getText().toString());
        // The version text joins the version name and code with a hyphen.
        assertEquals("1.0.0-1", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
        // A fresh device has no remembered user, so the user field starts empty.
        assertEquals("", ((EditText) a.findViewById(R.id.et_user)).getText().toString());
    }

    @Test
    public void showPasswordTogglesTheMask() throws Exception {
        LoginActivity a = launch();
        EditText pwd = a.findViewById(R.id.et_password);
        CheckBox show = a.findViewById(R.id.cb_show);
        show.setChecked(true);
        // Checked shows the password as typed; unchecked masks it again.
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.setChecked(false);
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void uncheckingRememberForgetsTheSavedPassword() throws Exception {
        SharedPreferences sp = SharedModel.getSP(ctx);
        // commit writes synchronously, so the login screen sees the remembered values when it
        // starts.
        sp.edit().putBoolean(SharedModel.REMEMBER_PWD, true).putString(SharedModel.USER, "10001")
                .putString(SharedModel.PASSWORD, "secret").commit();
        LoginActivity a = launch();
        CheckBox remember = a.findViewById(R.id.cb_remember);
        // Checking first makes the uncheck a real change whatever state the box started in,
        // because a CheckBox listener fires only when its state changes.
        remember.setChecked(true);
        remember.setChecked(false);
        // Each default is the opposite of the expected value, so the assertions pass only if false
        // and empty strings were actually written.
        assertFalse(sp.getBoolean(SharedModel.REMEMBER_PWD, true));
        assertEquals("", sp.getString(SharedModel.PASSWORD, null));
        assertEquals("", sp.getString(SharedModel.USER, null));
    }
}

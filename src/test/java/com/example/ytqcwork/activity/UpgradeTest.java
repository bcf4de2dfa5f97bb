/*
 * Tests UpgradeActivity on a fresh device against a new test server: the login's prompt when the
 * server offers a newer version, the package download with its progress dialog, the prompt for the
 * unknown-sources grant, and the package check before the installer. upgrade() opens the screen as
 * the login does and waits for the toast that ends the download or the check. Package and signing
 * details are set on Robolectric's package manager so the check can accept or refuse a package.
 */
package com.example.ytqcwork.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.app.YTConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** The app upgrade: the login's new-release prompt, the package download with progress, the package check. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The path the download writes the package to, compared byte for byte with the server's copy
     * and looked up again when the package is checked.
     */
    private static final String APK = YTConstants.FILE_DOWNLOAD + "app.apk";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    /** UpgradeActivity as the login's prompt opens it (flag 1), run until the download has ended. */
    private UpgradeActivity upgrade(String toast) {
        // flag 1 is the extra the login passes, as the first test asserts.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("flag", 1);
        UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class, it).setup().get();
        TestSupport.waitForToast(toast);
        return a;
    }

    /** The prompt for the unknown-sources grant that installApk shows, or null. */
    private static AlertDialog permissionPrompt() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt is told apart from other dialogs by the start of its message; a missing or
        // closed dialog gives null.
        return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith("安装应用需要")
                ? d : null;
    }

    @Test
    public void newerReleaseOffersTheUpgradeWhichDownloadsWithProgress() throws Exception {
        server.setVersionName("1.1"); // newer than the app's 1.0.0, in two parts
        server.register(TestSupport.USER, TestSupport.DEVICE, TestSupport.PASSWORD);
        // The login is built only after the server is registered, so signing in succeeds and
        // reaches the version check.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user)).setText(TestSupport.USER);
        ((EditText) login.findViewById(R.id.et_password)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        TestSupport.waitForDialog("软件新版本已发布");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Intent it = shadowOf(login).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("flag", 0));

        UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class, it).setup().get();
        // The permission prompt comes after the download, so by then the progress dialog has
        // closed at 100 and shows 100%.
        TestSupport.waitFor("permission prompt", () -> permissionPrompt() != null);
        // The progress dialog is found among every dialog shown by having the progress bar view.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.pb) != null).findFirst().get();
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb)).getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_l)).getText().toString());
        // The stored package matches the server's app.apk byte for byte.
        assertArrayEquals(Files.readAllBytes(StandInServer.defaultDataDir().resolve("app.apk")),
                Files.readAllBytes(new File(APK).toPath()));

        // No unknown-sources grant: confirm opens its settings page; coming back without it is refused.
        permissionPrompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("settings page", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The settings page is the unknown-sources page for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.example.ytqcwork", settings.getDataString());
        // A cancelled result while the grant is still off gives the error toast and no install.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        TestSupport.waitForToast("开启权限异常，请开启后重试");

        // Granted there: the page still answers cancelled, and the install goes on to the package check.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        TestSupport.waitForToast("安装包校验失败！");
    }

    @Test
    public void failedDownloadIsReported() {
        // With the server stopped the download fails, and no package file is left behind.
        server.stop();
        upgrade("安装包下载失败！");
        assertFalse(new File(APK).exists());
    }

    @Test
    public void packageCheckRefusesAForeignPackageAndHandsOwnToTheInstaller() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.setCanRequestPackageInstalls(true);
        // Bytes that are no Android package fail the check, and no installer is started.
        server.setApk("not an android package".getBytes(StandardCharsets.UTF_8));
        UpgradeActivity a = upgrade("安装包校验失败！");
        assertNull(shadowOf(a).peekNextStartedActivity());

        // A package carrying this app's name and signing keys (Robolectric parses no real signed
        // package, so its archive info is registered) goes to the system installer.
        Signature[] keys = {new Signature("0a0b0c0d")};
        // The installed app and the registered archive info carry the same keys and package name,
        // which is what makes the check pass.
        pm.getInternalMutablePackageInfo(ctx.getPackageName()).signatures = keys;
        PackageInfo own = new PackageInfo();
        own.packageName = ctx.getPackageName();
        own.signatures = keys;
        pm.setPackageArchiveInfo(APK, own);
        // The upgrade button runs the install again on the package already stored.
        a.findViewById(R.id.bt_upgrade).performClick();
        TestSupport.waitFor("installer", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's provider and a read grant on it.
        assertTrue(install.getDataString().startsWith("content://com.example.ytqcwork.provider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The process is not killed at once; it is killed only after the main looper's clock moves
        // 500 ms.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

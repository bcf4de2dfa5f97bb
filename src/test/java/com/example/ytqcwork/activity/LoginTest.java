/*
 * Exercises LoginActivity's buttons against a StandInServer started for each test on a fresh
 * device: registration, the first and later logins, the wrong-password limit, expiry and
 * daily-check refusals, the lost-password page and the help link. Each test types into the screen
 * through open and clicks a button. It waits for the toast, dialog or started activity that the
 * click produces, then checks server records, shared preferences, files and the databases. One
 * test checks that DialogModel ties each button to its own dialog.
 */
package com.example.ytqcwork.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.UserData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.lib.MyDES;
import com.example.ytqcwork.models.SharedModel;
import com.example.ytqcwork.widget.DialogModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.StandInServer;

/** The login screen's jobs against the stand-in server: register, log in, lost password, help. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TestSupport.freshDevice();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    /** The login screen with the given employee number and password typed in. */
    private LoginActivity open(String user, String password) {
        // Built without an intent, which the login screen does not need.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor("login screen", () -> true);
        ((EditText) a.findViewById(R.id.et_user)).setText(user);
        ((EditText) a.findViewById(R.id.et_password)).setText(password);
        return a;
    }

    private static Intent waitForStart(LoginActivity a) {
        // Polls until an activity has started, then consumes its intent so the next call sees only
        // later starts.
        TestSupport.waitFor("started activity", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void click(LoginActivity a, int id, String expected) {
        // Clearing earlier toasts makes waitForToast match the one raised by this click.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        TestSupport.waitForToast(expected);
    }

    @Test
    public void registerNewExistingAndUnknownEmployee() throws Exception {
        LoginActivity a = open("10001", "pw123");
        click(a, R.id.bt_register, "新建用户成功！");
        // Registration stores this device's id and the DES-encrypted password on the server.
        assertEquals(TestSupport.DEVICE, server.getEmployee("10001").getString("device_id"));
        assertEquals(new MyDES().encrypt("pw123"), server.getEmployee("10001").getString("auth"));

        // Registering the same number again fails, and the failure is shown as a dialog.
        a.findViewById(R.id.bt_register).performClick();
        TestSupport.waitForDialog("用户已存在，新建失败！");

        ((EditText) a.findViewById(R.id.et_user)).setText("19999");
        a.findViewById(R.id.bt_register).performClick();
        TestSupport.waitForDialog("请确认程式是否下载错误");
    }

    @Test
    public void firstLoginDownloadsThenTheNextUsesLocalData() throws Exception {
        TestSupport.signIn(server);
        // The default is "", so this holds whether the password key is missing or empty.
        assertEquals("", SharedModel.getSP(ctx).getString(SharedModel.PASSWORD, "")); // 记住密码 unchecked
        Bundle mob = UserData.getUserInfo(ctx);
        assertEquals("10001", mob.getString("employee_no"));
        assertEquals(TestSupport.DEVICE, mob.getString("imei"));
        assertTrue(new File(YTConstants.FILE_DOWNLOAD + "电梯检查记录表.xls").isFile());
        // The first login downloads the plans, and four of them reach checked_rst.
        Cursor plans = UpDbHelper.getDBHelper(ctx).openLink().rawQuery("select mfg from checked_rst", new String[]{});
        assertEquals(4, plans.getCount());
        plans.close();
        // Both the cursor and the connection are closed so later steps can reopen the database.
        UpDbHelper.getDBHelper(ctx).closeLink();

        server.stop(); // the daily check passed today and the data is on the phone
        LoginActivity a = open("10001", "pw123");
        a.findViewById(R.id.bt_login).performClick();
        assertEquals(PrimaryActivity.class.getName(), waitForStart(a).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordsThenTheFifthWipesLocalData() throws Exception {
        TestSupport.signIn(server);
        LoginActivity a = open("10001", "wrong");
        // Each of the first PwdCnt wrong tries is only refused, and the database file survives all
        // of them.
        for (int i = 0; i < YTConstants.PwdCnt; i++) {
            click(a, R.id.bt_login, "密码错误!");
        }
        assertTrue(new File(YTConstants.FILE_DATABASE + "qcData").exists());
        // The try after those wipes the qcData database file and starts no activity.
        click(a, R.id.bt_login, "密码连续错误，禁止使用！");
        assertFalse(new File(YTConstants.FILE_DATABASE + "qcData").exists());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void expiredLocalDataIsDownloadedAgainAndTheServerRefuses() throws Exception {
        TestSupport.signIn(server);
        // Time passes: the validity date on the phone and on the server lies behind us.
        String past = "2023-06-30 23:59:59";
        // The validity date is set in the past on both the server and the phone, so login has to
        // refuse on both sides.
        server.setSdate("10001", past);
        DnDbHelper.getDBHelper(ctx).openLink().execSQL("update qc_mob set sdate=?", new Object[]{past});
        DnDbHelper.getDBHelper(ctx).closeLink();

        LoginActivity a = open("10001", "pw123");
        // The toast comes first and the server's refusal then follows as a dialog.
        click(a, R.id.bt_login, "资料已过期");
        TestSupport.waitForDialog("员工资料已过期");
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void dailyCheckRefusals() throws Exception {
        // 10004 is registered directly on the server, and its daily check has not passed.
        server.register("10004", TestSupport.DEVICE, "pw123");
        LoginActivity a = open("10004", "pw123");
        click(a, R.id.bt_login, "今日快检未通过，请联系主管");

        ((EditText) a.findViewById(R.id.et_user)).setText("");
        click(a, R.id.bt_login, "员工号不存在");

        ((EditText) a.findViewById(R.id.et_user)).setText("10002");
        a.findViewById(R.id.bt_login).performClick();
        TestSupport.waitFor("upload dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("昨日快检记录未上传，请先上传", shadowOf(d).getMessage().toString());
        // The positive button opens the upload page in a browser, with the employee number and
        // device id in the query.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent browser = waitForStart(a);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://wechat.example/ky/qc_upload.php?empl=10002&imei=" + TestSupport.DEVICE,
                browser.getDataString());
    }

    @Test
    public void lostPasswordOpensTheResetPageForAFiveDigitNumber() throws Exception {
        // A four-digit number is refused, and no page opens.
        LoginActivity a = open("1234", "");
        click(a, R.id.bt_lost_pwd, "员工号不正确，无法重置密码!");
        assertNull(shadowOf(a).peekNextStartedActivity());

        ((EditText) a.findViewById(R.id.et_user)).setText("10001");
        a.findViewById(R.id.bt_lost_pwd).performClick();
        Intent it = waitForStart(a);
        assertEquals(PwdWebActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(HttpSettings.pwd_lost, it.getStringExtra("url"));
        assertEquals("10001", it.getStringExtra("user"));
        // The reset page receives its url, the employee number and the DES-encrypted device id.
        assertEquals(new MyDES().encrypt(TestSupport.DEVICE), it.getStringExtra("imei"));
    }

    @Test
    public void aDialogButtonClosesItsOwnDialogNotALaterOne() {
        LoginActivity a = open("", "");
        DialogModel.CustomClickListener none = new DialogModel.CustomClickListener() {
            @Override
            public void clickNegative() {
            }

            @Override
            public void clickPositive() {
            }
        };
        // Two dialogs are shown on the same screen, so the first one's button must dismiss the
        // first and leave the second showing.
        DialogModel.showDialog(a, "first", "确定", "", none);
        Dialog first = ShadowDialog.getLatestDialog();
        DialogModel.showDialog(a, "second", "确定", "", none);
        Dialog second = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.positive).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void versionTextOpensHelp() {
        LoginActivity a = open("", "");
        // Tapping the version text opens HelpActivity.
        a.findViewById(R.id.tv_version).performClick();
        assertEquals(HelpActivity.class.getName(), waitForStart(a).getComponent().getClassName());
    }
}

package com.example.ytqcwork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.activity.LoginActivity;
import com.example.ytqcwork.adapter.ElCheckPlanAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.PrimaryData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckPlanParentEntity;
import com.example.ytqcwork.entity.PrimaryChildEntity;
import com.example.ytqcwork.activity.PrimaryActivity;

import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.models.SharedModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.StandInServer;

/** Shared set-up for the Robolectric tests: the stand-in server, the device, waiting for workers. */
public final class TestSupport {

    /** The device id (ANDROID_ID) of the phone the tests run on. */
    public static final String DEVICE = "a1b2c3d4e5f60718";
    public static final String USER = "10001";
    public static final String PASSWORD = "pw123";
    public static final String APP_DIR = "/storage/emulated/0/Android/data/com.example.ytqcwork/";

    /** The plan list that opened the last workspace. */
    private static PrimaryActivity planList;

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
        // as on a phone, FileProvider's external paths lie under /storage/emulated/0
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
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

    /**
     * Ends what a test left running, so nothing of it reaches the main looper in the next test:
     * every screen still open is finished and destroyed (which quits its worker threads), then the
     * test waits until those workers and the app's own threads have ended. Called from @After.
     */
    public static void closeScreens() {
        Map<?, ?> records = ReflectionHelpers.getField(ShadowActivityThread.currentActivityThread(), "mActivities");
        for (Object record : new ArrayList<>(records.values())) {
            Activity a = ReflectionHelpers.getField(record, "activity");
            ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
            a.finish();
            c.close();
        }
        waitFor("the worker threads to end",
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(TestSupport::isWorker));
    }

    /** A worker told to quit (a HandlerThread whose queue is quitting) or a thread of the app's own classes. */
    private static boolean isWorker(Thread t) {
        if (t instanceof HandlerThread) {
            Looper looper = ReflectionHelpers.getField(t, "mLooper");
            return looper != null && (boolean) ReflectionHelpers.getField(looper.getQueue(), "mQuitting");
        }
        return t.getClass().getName().startsWith("com.example.ytqcwork");
    }

    /** Runs the main looper and waits (real time, for the worker threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // real time: System.currentTimeMillis is Robolectric's paused clock here
        long end = new Date().getTime() + 90000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (new Date().getTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a screen's worker thread (its childHandler) and the main looper run dry. */
    public static void settle(Object screen) {
        Handler worker = ReflectionHelpers.getField(screen, "childHandler");
        for (int i = 0; i < 3; i++) {
            shadowOf(worker.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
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

    /**
     * Signs in, chooses the plan's list from the side menu (group 0 = company check, 1 = outside
     * check, by the plan type), selects the plan, downloads its check items (bt_download), then
     * iv_next and "是" on the machine-type prompt; returns the DetailActivity that opens, with its
     * catalog loaded.
     */
    public static DetailActivity openWorkspace(StandInServer server, String mfg) throws Exception {
        PrimaryActivity primary = signIn(server);
        planList = primary;
        Bundle plan = planRow(primary, mfg);
        int group = YTConstants.PLAN_GS.equals(plan.getString("plan_type")) ? 0 : 1;
        ExpandableListView menu = primary.findViewById(R.id.elv_plan);
        List<PrimaryChildEntity> kinds = PrimaryData.getPlanChild().get(group);
        for (int i = 0; i < kinds.size(); i++) {
            if (kinds.get(i).getKind().equals(plan.getString("kind"))) {
                menu.expandGroup(group);
                menu.performItemClick(null, menu.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(group, i)), 0);
            }
        }
        ExpandableListView list = primary.findViewById(R.id.lv_plan);
        waitFor("plan list", () -> planIndex(list, mfg) >= 0);
        settle(primary);
        ElCheckPlanAdapter adapter = (ElCheckPlanAdapter) list.getExpandableListAdapter();
        View row = adapter.getGroupView(planIndex(list, mfg), false, null, list);
        row.findViewById(R.id.cb_check).performClick();
        primary.findViewById(R.id.bt_download).performClick();
        waitFor("check items", () -> count(DnDbHelper.getDBHelper(primary).openLink(),
                "select count(*) from mfg_item where mfg_no=?", mfg) > 0
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        row.findViewById(R.id.iv_next).performClick();
        answerYes("machine type prompt");
        waitFor("DetailActivity", () -> shadowOf(primary).peekNextStartedActivity() != null);
        Intent next = shadowOf(primary).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, next).setup().get();
        ExpandableListView catalog = detail.findViewById(R.id.elv_catalog);
        waitFor("catalog", () -> catalog.getExpandableListAdapter() != null);
        return detail;
    }

    /**
     * Back on the plan list that opened the workspace: the catalog items the test left marked done,
     * the plan (still selected) judged 合格 with tb and 是, then bt_upload; returns what the server received.
     */
    public static JSONObject uploadFromPlanList(StandInServer server, String mfg) {
        SQLiteDatabase up = UpDbHelper.getDBHelper(planList).openLink();
        try {
            up.execSQL("update up_check_item set is_check='Y' where mfg=?", new Object[]{mfg});
        } finally {
            UpDbHelper.getDBHelper(planList).closeLink();
        }
        ExpandableListView list = planList.findViewById(R.id.lv_plan);
        ElCheckPlanAdapter adapter = (ElCheckPlanAdapter) list.getExpandableListAdapter();
        adapter.getGroupView(planIndex(list, mfg), false, null, list).findViewById(R.id.tb).performClick();
        answerYes("judge prompt");
        planList.findViewById(R.id.bt_upload).performClick();
        waitFor("upload", () -> server.getUploads().size() > 0);
        return server.getUploads().get(0);
    }

    /** Waits for the screen's AlertDialog prompt and answers 是 (its positive button). */
    private static void answerYes(String prompt) {
        waitFor(prompt, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Shows a catalog item's screen in the workspace (its catalog loaded), as a tap on it does; returns the screen. */
    public static Fragment openItem(DetailActivity detail, String name) {
        ExpandableListView catalog = detail.findViewById(R.id.elv_catalog);
        waitFor("catalog", () -> catalog.getExpandableListAdapter() != null);
        ExpandableListAdapter a = catalog.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                if (name.equals(((Map<?, ?>) a.getChild(g, c)).get("name"))) {
                    catalog.performItemClick(null, catalog.getFlatListPosition(
                            ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return detail.getSupportFragmentManager().findFragmentById(R.id.fl_content);
                }
            }
        }
        throw new AssertionError("no catalog item " + name);
    }

    /**
     * The camera the activity (or a fragment of it) started for a result writes a JPEG to the uri it was
     * given and answers OK; returns the file's name. Other starts are skipped.
     */
    public static String answerCamera(Activity a) throws Exception {
        ShadowActivity.IntentForResult started = nextCamera(a);
        String photo = takePicture(a, started.intent);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /**
     * As answerCamera, but the system recreates the workspace while the camera is open: its state is
     * saved, it is destroyed and built anew from that state, and the camera's OK reaches the new one
     * (its screen restored by the fragment manager); returns the photo file's name.
     */
    public static String answerCameraRecreated(ActivityController<DetailActivity> c) throws Exception {
        ShadowActivity.IntentForResult started = nextCamera(c.get());
        String photo = takePicture(c.get(), started.intent);
        Bundle state = new Bundle();
        c.pause().stop().saveInstanceState(state).destroy();
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, c.get().getIntent())
                .setup(state).get();
        ExpandableListView catalog = again.findViewById(R.id.elv_catalog);
        waitFor("catalog", () -> catalog.getExpandableListAdapter() != null);
        Fragment screen = again.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        settle(screen);
        shadowOf(again).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        settle(screen);
        return photo;
    }

    /** The next camera the activity started for a result; other starts are skipped. */
    private static ShadowActivity.IntentForResult nextCamera(Activity a) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(a).getNextStartedActivityForResult();
            if (started == null) {
                throw new AssertionError("no camera started");
            }
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction()));
        return started;
    }

    /** The camera writes a JPEG to the uri it was given; returns the file's name. */
    private static String takePicture(Activity a, Intent camera) throws Exception {
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's roots (res/xml): ext_cache = the app's external cache, ext_root = its folder.
        String root = uri.getPathSegments().get(0);
        File photo = new File("ext_cache".equals(root) ? a.getExternalCacheDir().getPath() : APP_DIR,
                uri.getPath().substring(root.length() + 2));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo.getName();
    }

    /** Whether the catalog shows the item as done (up_check_item.is_check). */
    public static boolean isDone(Context ctx, Bundle plan, String item) {
        return count(UpDbHelper.getDBHelper(ctx).openLink(), "select count(*) from up_check_item"
                + " where mfg=? and pre_date=? and kind=? and check_item=? and is_check='Y'",
                plan.getString("mfg"), plan.getString("pre_date"), plan.getString("kind"), item) > 0;
    }

    /** The first number of a query on a database opened with openLink (closed here). */
    public static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (db.getPath().endsWith("qcData")) {
                DnDbHelper.getDBHelper(null).closeLink();
            } else {
                UpDbHelper.getDBHelper(null).closeLink();
            }
        }
    }

    private static Bundle planRow(Context ctx, String mfg) {
        SQLiteDatabase db = UpDbHelper.getDBHelper(ctx).openLink();
        try (Cursor c = db.rawQuery("select mfg, pre_date, kind, plan_type from checked_rst where mfg=?",
                new String[]{mfg})) {
            if (!c.moveToFirst()) {
                throw new AssertionError("no plan " + mfg);
            }
            Bundle b = new Bundle();
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.putString(c.getColumnName(i), c.getString(i));
            }
            return b;
        } finally {
            UpDbHelper.getDBHelper(ctx).closeLink();
        }
    }

    private static int planIndex(ExpandableListView list, String mfg) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int i = 0; a != null && i < a.getGroupCount(); i++) {
            if (mfg.equals(((CheckPlanParentEntity) a.getGroup(i)).getMfg())) {
                return i;
            }
        }
        return -1;
    }

    public static void waitForDialog(String part) {
        waitFor("dialog " + part, () -> {
            String m = dialogMessage();
            return m != null && m.contains(part);
        });
    }
}

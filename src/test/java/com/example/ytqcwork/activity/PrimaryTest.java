/*
 * Drives the signed-in PrimaryActivity through its side menu, search fields, plan rows and buttons
 * against a test server, then checks what the screen shows and what the down and up databases
 * hold. Each test starts its own server and signs in, and tearDown closes the screens before
 * stopping that server. Every action goes through a helper that clicks and then settles, which
 * runs the activity's worker looper and the main looper so the work the click posted has finished
 * before any assertion. The database helpers open a link for one statement and always close it
 * afterwards, so no link is held while the activity works.
 */
package com.example.ytqcwork.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.adapter.ElCheckPlanAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.CatalogData;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.data.ElevatorData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckPlanParentEntity;
import com.example.ytqcwork.https.HttpSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The plan list screen: side menu, filter, item download, judging, upload, opening a plan. */
@RunWith(RobolectricTestRunner.class)
public class PrimaryTest {

    /**
     * Two plan numbers shared by the tests; key() dates A1 on 2025-07-01 and A2 on 2025-07-02,
     * which is what the date filters in the search test split on.
     */
    private static final String A1 = "17A00101";
    private static final String A2 = "17A00102";

    private StandInServer server;
    private PrimaryActivity a;

    @Before
    public void setUp() throws Exception {
        // The server is started first because signIn needs it to log the user in.
        server = TestSupport.startServer();
        a = TestSupport.signIn(server);
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    @Test
    public void menuChildListsThePlansOfItsKindAndPlanType() {
        choose(0, 0);
        assertEquals("检查计划A", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // The first child of group 0 lists both plans in this order, which later index lookups
        // through shown() rely on.
        assertEquals(Arrays.asList(A1, A2), shown());
        // Group 0 is the company check: the outside-check plan of kind E is not in it, group 1 has it.
        choose(0, 4);
        // The same kind under group 0 shows an empty list, not a null adapter, because shown()
        // turns a null adapter into an empty list as well.
        assertEquals(Arrays.asList(), shown());
        choose(1, 4);
        assertEquals("检查计划E", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(Arrays.asList("16E00201"), shown());
    }

    @Test
    public void searchFiltersByNumberCustomerAndDatesAndEmptyReloads() {
        choose(0, 0);
        // Each search sets all four fields, so the filters never combine: the number part "00102"
        // matches only A2, and the customer text matches only A1.
        search("00102", "", "", "");
        assertEquals(Arrays.asList(A2), shown());
        search("", "华东", "", "");
        assertEquals(Arrays.asList(A1), shown());
        // The start date 2025-07-02 drops A1, which is dated 2025-07-01, and the end date
        // 2025-07-01 drops A2.
        search("", "", "2025-07-02", "");
        assertEquals(Arrays.asList(A2), shown());
        search("", "", "", "2025-07-01");
        assertEquals(Arrays.asList(A1), shown());
        ExpandableListView lv = a.findViewById(R.id.lv_plan);
        // The filtered adapter is kept so the empty search can be shown to install a new adapter
        // instead of reusing the filtered one.
        Object filtered = lv.getExpandableListAdapter();
        search("", "", "", "");
        assertTrue(lv.getExpandableListAdapter() != filtered);
        assertEquals(Arrays.asList(A1, A2), shown());
    }

    @Test
    public void downloadFetchesItemsOfTheSelectedPlansAndAsksBeforeAgain() {
        choose(0, 0);
        // No plan is ticked yet, so the download is refused with a toast and nothing is fetched.
        click(R.id.bt_download);
        TestSupport.waitForToast("请选择下载作番后重试");

        select(A1);
        click(R.id.bt_download);
        // Items go to the down database (false); A2 was not ticked, so it must stay without items.
        int items = count(false, "select _id from mfg_item where mfg_no=?", A1);
        assertTrue(items > 0);
        assertEquals(0, count(false, "select _id from mfg_item where mfg_no=?", A2));

        // A mark on the stored items lets the re-download prove it replaced them: afterwards the
        // count is the same and no row keeps the mark.
        exec(false, "update mfg_item set remark=? where mfg_no=?", "old", A1);
        click(R.id.bt_download);
        assertEquals(A1 + " 已下载资料，是否继续", TestSupport.dialogMessage());
        // The confirm dialog's own positive view is clicked outside click(), so settle() is called
        // by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        settle();
        assertEquals(items, count(false, "select _id from mfg_item where mfg_no=?", A1));
        assertEquals(0, count(false, "select _id from mfg_item where remark=?", "old"));
    }

    @Test
    public void selectAllChoosesEveryPlanShownAndClearingDropsThem() {
        choose(0, 0);
        CompoundButton all = a.findViewById(R.id.cb_all);
        // The first click ticks every plan shown and the second clears them all, so the last
        // download is refused again.
        all.performClick();
        click(R.id.bt_download);
        assertTrue(count(false, "select _id from mfg_item where mfg_no=?", A1) > 0);
        assertTrue(count(false, "select _id from mfg_item where mfg_no=?", A2) > 0);

        all.performClick();
        click(R.id.bt_download);
        TestSupport.waitForToast("请选择下载作番后重试");
    }

    @Test
    public void judgingAPlanAsksAndStoresTheResult() {
        choose(0, 0);
        // The judge button starts as undetermined for a plan with no stored result.
        CompoundButton tb = row(A1).findViewById(R.id.tb);
        assertEquals("未判定", tb.getText().toString());

        // Each confirmed press moves to the next result: the first asks for 合格 and stores Y, the
        // second asks for 不合格 and stores N in checked_rst of the up database.
        tb.performClick();
        settle();
        assertEquals("检查结果是否判定 合格", alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("合格", tb.getText().toString());
        assertEquals("Y", value("select check_result from checked_rst where mfg=?", A1));

        tb.performClick();
        settle();
        assertEquals("检查结果是否判定 不合格", alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("不合格", tb.getText().toString());
        assertEquals("N", value("select check_result from checked_rst where mfg=?", A1));

        // 否 keeps what is stored.
        tb.performClick();
        settle();
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("不合格", tb.getText().toString());
        assertEquals("N", value("select check_result from checked_rst where mfg=?", A1));
        // Judging A1 writes nothing for A2, so its query finds no row and value() returns null.
        assertEquals(null, value("select check_result from checked_rst where mfg=?", A2));
    }

    @Test
    public void uploadSendsFinishedPlansAndTheirPhotos() throws Exception {
        choose(0, 0);
        // The upload refuses in three steps: nothing ticked, then a ticked plan with no items
        // downloaded, then a plan whose catalog is not finished.
        click(R.id.bt_upload);
        TestSupport.waitForToast("请选择上传作番后重试");

        select(A1);
        click(R.id.bt_upload);
        TestSupport.waitForToast(A1 + " 未检查");

        click(R.id.bt_download);
        Bundle plan = CheckPlanData.getMfgData(a, key(A1));
        // The plan bundle is built the way the screen builds it, with the company plan type,
        // before CatalogData.getGroups is given it.
        plan.putString(YTConstants.QC_PLAN, YTConstants.PLAN_GS);
        CatalogData.getGroups(a, plan);
        click(R.id.bt_upload);
        TestSupport.waitForToast(A1 + " 未完成：");

        // The inspection done: every catalog item checked, the items copied, one with a photo.
        exec(true, "update up_check_item set is_check=? where mfg=?", "Y", A1);
        ElevatorData.save(a, plan);
        File photo = new File(YTConstants.FILE_PICTURE, "10001_04_A1_17A00101_01.jpg");
        photo.getParentFile().mkdirs();
        // The written bytes begin with the JPEG start marker, followed by a few bytes of filler.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The photo path is put on the row of check_table_01 with the lowest _id for A1, so
        // exactly one row carries a photo.
        exec(true, "update check_table_01 set photo1=? where _id=(select min(_id) from check_table_01 where mfg=?)",
                photo.getPath(), A1);
        // The rows are counted before the upload so the size of the sent check_table array can be
        // compared with them.
        int rows = count(true, "select _id from check_table_01 where mfg=?", A1);
        assertTrue(rows > 0);

        click(R.id.bt_upload);
        // One upload for A1: its check_table holds every local row, those rows are then deleted,
        // the photo reaches the server and up_picture is left empty.
        List<JSONObject> uploads = server.getUploads();
        assertEquals(1, uploads.size());
        assertEquals(A1, uploads.get(0).getString("mfg_no"));
        assertEquals(rows, uploads.get(0).getJSONArray("check_table").size());
        assertEquals(0, count(true, "select _id from check_table_01 where mfg=?", A1));
        assertTrue(server.getReceivedFile(photo.getName()).toFile().exists());
        assertEquals(0, count(true, "select _id from up_picture"));
    }

    @Test
    public void openingAPlanConfirmsTheMachineType() {
        choose(0, 0);
        // The next arrow on A1 asks to confirm the machine type found for it; the positive button
        // opens DetailActivity with plan, type, plan type and user.
        row(A1).findViewById(R.id.iv_next).performClick();
        settle();
        assertEquals("当前机型 YPVF", alertMessage());
        alertButton(DialogInterface.BUTTON_POSITIVE);
        Intent detail = started(DetailActivity.class);
        Bundle bundle = detail.getBundleExtra("bundle");
        assertEquals(A1, bundle.getString("mfg"));
        assertEquals("YPVF", bundle.getString("machine_type"));
        assertEquals(YTConstants.PLAN_GS, bundle.getString(YTConstants.QC_PLAN));
        assertEquals(TestSupport.USER, bundle.getString("user"));

        // The negative button on the same question opens ChooseTypeWindow instead of the detail
        // screen.
        row(A1).findViewById(R.id.iv_next).performClick();
        settle();
        alertButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(A1, started(ChooseTypeWindow.class).getBundleExtra("bundle").getString("mfg"));

        // A2 has no machine type found, so the message says so and its positive button also leads
        // to ChooseTypeWindow.
        row(A2).findViewById(R.id.iv_next).performClick();
        settle();
        assertTrue(alertMessage().contains("未找到对应机型，请自行选择"));
        alertButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(A2, started(ChooseTypeWindow.class).getBundleExtra("bundle").getString("mfg"));

        // A confirmed type (is_first "1") opens the plan without asking.
        Bundle typed = key(A2);
        typed.putString("machine_type", "YPVF");
        CheckPlanData.saveType(a, typed);
        // The latest dialog is kept so an identity check can show that no new dialog was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        row(A2).findViewById(R.id.iv_next).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals("YPVF", started(DetailActivity.class).getBundleExtra("bundle").getString("machine_type"));
    }

    @Test
    public void menuCommandsDownloadUploadPhotosAndOpenDetection() throws Exception {
        // A plan row the phone's database refuses fails the download, and the old plans stay.
        int plans = count(false, "select _id from qc_plan");
        // The trigger aborts every insert into qc_plan with its own message, which the toast must
        // show; it is dropped again so the next download can succeed.
        exec(false, "create trigger np before insert on qc_plan begin select raise(abort, 'plan refused'); end");
        menuGroup(6);
        TestSupport.waitForToast("plan refused");
        assertEquals(plans, count(false, "select _id from qc_plan"));
        exec(false, "drop trigger np");

        // Both tables are emptied so the counts after group 6 come only from that download: some
        // plans and four rows in checked_rst.
        exec(false, "delete from qc_plan");
        exec(true, "delete from checked_rst");
        menuGroup(6);
        assertTrue(count(false, "select _id from qc_plan") > 0);
        assertEquals(4, count(true, "select _id from checked_rst"));

        File photo = new File(YTConstants.FILE_PICTURE, "menu7.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 7});
        // Group 7 uploads the files listed in up_picture and then empties that table.
        exec(true, "insert into up_picture (file_name) values (?)", photo.getPath());
        menuGroup(7);
        assertTrue(server.getReceivedFile("menu7.jpg").toFile().exists());
        assertEquals(0, count(true, "select _id from up_picture"));

        // Group 8 starts DetectWebActivity; building that screen from the same intent shows the
        // page it loads, with the user as the empl parameter.
        menuGroup(8);
        Intent web = started(DetectWebActivity.class);
        DetectWebActivity page = Robolectric.buildActivity(DetectWebActivity.class, web).setup().get();
        WebView wv = page.findViewById(R.id.wv_show);
        assertEquals(HttpSettings.DETECT + "?empl=" + TestSupport.USER, shadowOf(wv).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ helpers

    /** Lets the screen's worker thread and the main looper finish what they were given. */
    private void settle() {
        // The worker looper is reached through the private field childHandler by reflection, so
        // renaming that field breaks every test here. Each of the four passes idles the worker and
        // then the main looper, so work that is handed back and forth between them, up to four
        // times, runs out.
        Looper worker = ((Handler) ReflectionHelpers.getField(a, "childHandler")).getLooper();
        for (int i = 0; i < 4; i++) {
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Side menu: opens the group and taps the child, as a finger would. */
    private void choose(int group, int child) {
        ExpandableListView menu = a.findViewById(R.id.elv_plan);
        menu.expandGroup(group);
        // Flat position of the child: the group header sits at position group and its children
        // follow it, so group 1, child 4 gives 6; the child index is passed as the id.
        menu.performItemClick(null, group + 1 + child, child);
        settle();
    }

    /** Side menu command group (6-8), with every group collapsed. */
    private void menuGroup(int group) {
        ExpandableListView menu = a.findViewById(R.id.elv_plan);
        // With every group collapsed, each group header's flat position equals its group index, so
        // group 6 is clicked at position 6.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            menu.collapseGroup(i);
        }
        menu.performItemClick(null, group, group);
        settle();
    }

    private void search(String mfg, String customer, String start, String end) {
        ((TextView) a.findViewById(R.id.tv_mfg)).setText(mfg);
        ((TextView) a.findViewById(R.id.tv_customer)).setText(customer);
        ((TextView) a.findViewById(R.id.et_start)).setText(start);
        ((TextView) a.findViewById(R.id.et_end)).setText(end);
        click(R.id.bt_search);
    }

    private List<String> shown() {
        ExpandableListView lv = a.findViewById(R.id.lv_plan);
        List<String> mfgs = new ArrayList<>();
        // A list with no adapter yet gives an empty list instead of failing.
        for (int i = 0; lv.getExpandableListAdapter() != null && i < lv.getExpandableListAdapter().getGroupCount(); i++) {
            mfgs.add(((CheckPlanParentEntity) lv.getExpandableListAdapter().getGroup(i)).getMfg());
        }
        return mfgs;
    }

    /** The row the plan list shows for the plan. */
    private View row(String mfg) {
        ExpandableListView lv = a.findViewById(R.id.lv_plan);
        // The list's adapter is cast to ElCheckPlanAdapter; a plan that is not shown gives index
        // -1 for getGroupView.
        ElCheckPlanAdapter adapter = (ElCheckPlanAdapter) lv.getExpandableListAdapter();
        int i = shown().indexOf(mfg);
        // A new row view is built by the adapter (no convert view is passed) rather than taken
        // from the list's children.
        return adapter.getGroupView(i, false, null, lv);
    }

    private void select(String mfg) {
        row(mfg).findViewById(R.id.cb_check).performClick();
    }

    private Bundle key(String mfg) {
        Bundle b = new Bundle();
        b.putString("mfg", mfg);
        // Plan key as the data layer takes it: number, date by plan (A1 2025-07-01, any other
        // 2025-07-02) and kind A.
        b.putString("pre_date", A1.equals(mfg) ? "2025-07-01" : "2025-07-02");
        b.putString("kind", "A");
        return b;
    }

    private String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing AppCompat AlertDialog, so a toast or a stale
        // dialog cannot pass as the question.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void alertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    private Intent started(Class<?> screen) {
        // Takes the next started screen, checks its class and checks that no further start is
        // queued, so one action started exactly one screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(a).peekNextStartedActivity());
        return next;
    }

    private SQLiteDatabase open(boolean up) {
        // true selects the up database, false the down database.
        return up ? UpDbHelper.getDBHelper(a).openLink() : DnDbHelper.getDBHelper(a).openLink();
    }

    private void close(boolean up) {
        if (up) {
            UpDbHelper.getDBHelper(a).closeLink();
        } else {
            DnDbHelper.getDBHelper(a).closeLink();
        }
    }

    /**
     * The link is closed in finally, so a failing statement, such as an insert aborted by a
     * trigger, still releases it.
     */
    private void exec(boolean up, String sql, Object... args) {
        try {
            open(up).execSQL(sql, args);
        } finally {
            close(up);
        }
    }

    /**
     * Returns the number of rows the query gives, which is why the callers select _id rather than
     * count(*); the cursor is closed before the link.
     */
    private int count(boolean up, String sql, String... args) {
        try (Cursor c = open(up).rawQuery(sql, args)) {
            return c.getCount();
        } finally {
            close(up);
        }
    }

    private String value(String sql, String... args) {
        try (Cursor c = open(true).rawQuery(sql, args)) {
            // Reads only the up database: the first column of the first row, or null when no row
            // matches.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            close(true);
        }
    }
}

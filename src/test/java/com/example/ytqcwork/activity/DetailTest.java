/*
 * Drives DetailActivity, the workspace for one plan, under Robolectric against a StandInServer
 * that each test starts and stops. The tests check what the workspace copies into the databases,
 * which items its two-group catalog lists and marks done, and which fragment, dialog or window
 * each item opens. Each test opens a workspace through TestSupport and acts on its views. It then
 * reads the databases directly through count, value and exec, which open the helper connection
 * around a single statement and close it again in a finally block. The choose helper walks
 * ChooseTypeWindow from tapping a type to the DetailActivity intent that the window starts.
 */
package com.example.ytqcwork.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.RelateDataEntity;
import com.example.ytqcwork.fragment.BadShowFragment;
import com.example.ytqcwork.fragment.CollectFragment;
import com.example.ytqcwork.fragment.LastCheck13Fragment;
import com.example.ytqcwork.fragment.PCBFragment;
import com.example.ytqcwork.fragment.PartChange14Fragment;
import com.example.ytqcwork.fragment.PartCheckFragment;
import com.example.ytqcwork.fragment.ProjectFragment1;
import com.example.ytqcwork.fragment.ReasonFragment;
import com.example.ytqcwork.fragment.RelateData11Fragment;
import com.example.ytqcwork.fragment.RemedyProject12Fragment;
import com.example.ytqcwork.fragment.ShaftStructFragment;
import com.example.ytqcwork.fragment.Sheet15Fragment;
import com.example.ytqcwork.fragment.SpecialFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** The elevator workspace: catalog, type chooser, signature, related data, item screens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * The plan numbers the tests rely on: A1 has machine type YPVF and downloaded items, A2 has no
     * machine type and no downloaded items, and S1 is an escalator.
     */
    private static final String A1 = "17A00101";
    private static final String A2 = "17A00102";
    private static final String S1 = "18S00301";

    /**
     * Started in setUp and stopped in tearDown, so every test talks to a new server.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Screens are closed before the server stops, and the next test builds its own.
        TestSupport.closeScreens();
        server.stop();
    }

    @Test
    public void openingAWorkspaceCopiesTheDataAndListsTheCatalog() throws Exception {
        // Opening the workspace copies only A1's rows into check_table_01; A2's count of 0 shows
        // that the copy is limited to the opened plan.
        DetailActivity d = TestSupport.openWorkspace(server, A1);
        assertTrue(count(true, "select _id from check_table_01 where mfg=?", A1) > 0);
        assertEquals(0, count(true, "select _id from check_table_01 where mfg=?", A2));
        // The list comparisons also check order: group 0 holds the five plan-history items and
        // group 1 the check items in display order.
        List<List<String>> shown = catalog(d);
        assertEquals(Arrays.asList("相关数据", "整治项目", "末次自检", "最近更换情况", "表单检查"), shown.get(0));
        assertEquals(Arrays.asList("现场状况", "机房", "井道", "底坑", "轿厢", "现场", "功能验证", "特殊功能",
                "平衡系数", "电路板代码", "井道结构", "不合格原因", "签字", "选择类别", "不良项输出",
                "不良项示意图", "采集未保存"), shown.get(1));

        // Reopened, a main item is judged X only when all its rows are X: 缓冲器's one row X; 机房环境's
        // rows X, Y, X (JF0201 counted in as its third row).
        exec("update check_table_01 set main_item='机房环境' where mfg=? and bad_coder='JF0201'", A1);
        // Every row gets first_judge Y, and second_judge is Y only on JF0102, so 机房环境 ends with
        // second_judge values X, Y, X and 缓冲器 with a single X.
        exec("update check_table_01 set first_judge='Y', second_judge=case bad_coder when 'JF0102' then 'Y' else 'X' end"
                + " where mfg=? and main_item in ('机房环境', '缓冲器')", A1);
        // Reusing the first intent makes the same plan bundle drive a second load, and the judging
        // happens during that load.
        DetailActivity again = Robolectric.buildActivity(DetailActivity.class, d.getIntent()).setup().get();
        // The catalog adapter is set only once loading ends, so the test polls for it before it
        // reads the database.
        TestSupport.waitFor("catalog again", () -> ((ExpandableListView) again.findViewById(R.id.elv_catalog))
                .getExpandableListAdapter() != null);
        // One Y among the three second_judge values keeps all three 机房环境 rows at first_judge Y.
        assertEquals(3, count(true, "select _id from check_table_01 where mfg=? and main_item=? and first_judge='Y'",
                A1, "机房环境"));
        // The lone 缓冲器 row has only X, so its first_judge is turned to X.
        assertEquals(1, count(true, "select _id from check_table_01 where mfg=? and main_item=? and first_judge='X'",
                A1, "缓冲器"));

        // A plan whose items were never downloaded: the copy fails and says so.
        Bundle plan = CheckPlanData.getMfgData(d, key(A2, "2025-07-02"));
        plan.putString(YTConstants.QC_PLAN, YTConstants.PLAN_GS);
        plan.putString("user", TestSupport.USER);
        Robolectric.buildActivity(DetailActivity.class,
                new Intent(d, DetailActivity.class).putExtra("bundle", plan)).setup();
        // A2 has no items to copy, so the workspace shows this toast.
        TestSupport.waitForToast("请先下载作番资料");
    }

    @Test
    public void anEscalatorGetsItsPositionsAndItemsWithoutRowsShowAsDone() throws Exception {
        DetailActivity d = TestSupport.openWorkspace(server, S1);
        List<String> two = catalog(d).get(1);
        // containsAll checks presence only, so the order of the escalator positions is not tested
        // here.
        assertTrue(two.containsAll(Arrays.asList("上机房", "下机房", "出站口", "电路板代码")));
        // None of the four elevator-only items may appear in the escalator catalog.
        assertFalse(two.contains("机房") || two.contains("轿厢") || two.contains("平衡系数") || two.contains("井道结构"));
        // The escalator has no remedy, last-check or part-change rows: those items are done at once.
        Bundle plan = d.getIntent().getBundleExtra("bundle");
        for (String item : Arrays.asList("整治项目", "末次自检", "最近更换情况")) {
            assertTrue(item, TestSupport.isDone(d, plan, item));
            assertTrue(item, shownDone(d).get(item));
        }
        // 相关数据 has rows for S1, so it is not marked done on opening.
        assertFalse(shownDone(d).get("相关数据"));
        // Each escalator position opens ProjectFragment1, with the position name passed as its
        // part argument.
        Fragment up = TestSupport.openItem(d, "上机房");
        assertEquals(ProjectFragment1.class, up.getClass());
        assertEquals("上机房", up.getArguments().getString("part"));
    }

    @Test
    public void choosingTheMachineTypeSavesItAndReopensTheWorkspace() throws Exception {
        // From the plan list: 17A00102 has no machine type.
        PrimaryActivity p = TestSupport.signIn(server);
        ExpandableListView menu = p.findViewById(R.id.elv_plan);
        // With group 0 expanded, flat position 0 is the group header and position 1 its first
        // child, so this taps the first entry under the menu.
        menu.expandGroup(0);
        menu.performItemClick(null, 1, 0);
        ExpandableListView list = p.findViewById(R.id.lv_plan);
        TestSupport.waitFor("plan list", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == 2);
        // The row view for group 1 is built straight from the adapter, and its next arrow is
        // tapped; for a plan without a machine type this raises the prompt.
        list.getExpandableListAdapter().getGroupView(1, false, null, list).findViewById(R.id.iv_next).performClick();
        TestSupport.waitFor("prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString()
                .contains("未找到对应机型，请自行选择"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler start the type window before the next line
        // reads the started intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(p).getNextStartedActivity();
        assertEquals(ChooseTypeWindow.class.getName(), opened.getComponent().getClassName());

        Intent detail = choose(opened, "YPVF");
        assertEquals("YPVF", detail.getBundleExtra("bundle").getString("machine_type"));
        // Confirming a type stores it with is_first 1 in checked_rst, and the stored type matches
        // the machine_type in the returned bundle.
        assertEquals("YPVF,1", value("select machine_type||','||is_first from checked_rst where mfg=?", A2));
        // The type's items reach mfg_item in the database that count(false) opens, and JF0201 is
        // one of YPVF's items.
        assertEquals(1, count(false, "select _id from mfg_item where mfg_no=? and item_code=?", A2, "JF0201"));
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        TestSupport.waitFor("catalog", () -> ((ExpandableListView) d.findViewById(R.id.elv_catalog))
                .getExpandableListAdapter() != null);
        // Opening the returned intent copies the newly fetched JF0201 rows into check_table_01.
        assertTrue(count(true, "select _id from check_table_01 where mfg=? and bad_coder=?", A2, "JF0201") > 0);

        // From the catalog of 17A00101 (YPVF): another type fetches the items of that type.
        DetailActivity w = TestSupport.openWorkspace(server, A1);
        // 选择类别 starts the type window rather than showing a fragment.
        TestSupport.openItem(w, "选择类别");
        Intent window = shadowOf(w).getNextStartedActivity();
        assertEquals(ChooseTypeWindow.class.getName(), window.getComponent().getClassName());
        choose(window, "YPVF-MRL");
        assertEquals("YPVF-MRL,1", value("select machine_type||','||is_first from checked_rst where mfg=?", A1));
        // Switching A1 to YPVF-MRL brings in JD0301 and removes JF0201, so only the new type's
        // items remain.
        assertEquals(1, count(false, "select _id from mfg_item where mfg_no=? and item_code=?", A1, "JD0301"));
        assertEquals(0, count(false, "select _id from mfg_item where mfg_no=? and item_code=?", A1, "JF0201"));

        // Cancel and back close the window without saving.
        ChooseTypeWindow c = Robolectric.buildActivity(ChooseTypeWindow.class, window).setup().get();
        c.findViewById(R.id.bt_cancel).performClick();
        assertTrue(c.isFinishing());
        c = Robolectric.buildActivity(ChooseTypeWindow.class, window).setup().get();
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(c.isFinishing());
        assertEquals("YPVF-MRL,1", value("select machine_type||','||is_first from checked_rst where mfg=?", A1));
    }

    @Test
    public void signingSavesThePictureAndMarksTheItem() throws Exception {
        DetailActivity d = TestSupport.openWorkspace(server, A1);
        Bundle plan = d.getIntent().getBundleExtra("bundle");
        TestSupport.openItem(d, "签字");
        // The signature pad is the most recent dialog, and its drawing view is the first child of
        // tablet_view.
        Dialog pad = ShadowDialog.getLatestDialog();
        assertTrue(pad.isShowing());
        View paint = ((FrameLayout) pad.findViewById(R.id.tablet_view)).getChildAt(0);
        // The three events share down time t and are 10 ms apart, forming one stroke from (10,10)
        // through (60,40) to (90,80).
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 80, 0));
        pad.findViewById(R.id.tablet_ok).performClick();
        assertFalse(pad.isShowing());

        // The file name is built from the user, "_04_99_", the plan number and "_00_", with a .jpg
        // ending, and exactly one such file must exist.
        File[] files = new File(YTConstants.FILE_PICTURE).listFiles(
                (dir, name) -> name.startsWith(TestSupport.USER + "_04_99_" + A1 + "_00_") && name.endsWith(".jpg"));
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        // A JPEG file starts with the bytes FF D8, so this checks that real image data was
        // written.
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // The otheritem row stores the picture's path, cktype sig and ckresult Y.
        assertEquals(files[0].getPath() + ",sig,Y", value(
                "select item_value||','||cktype||','||ckresult from otheritem where mfg=?", A1));
        assertTrue(TestSupport.isDone(d, plan, "签字"));
        // The check mark on the catalog row appears later than the stored state, so the test polls
        // for it.
        TestSupport.waitFor("签字 shown done", () -> shownDone(d).get("签字"));
    }

    /** A signature whose row cannot be stored keeps the pad open, and the item is not marked. */
    @Test
    public void aSignatureThatIsNotStoredLeavesThePadOpen() throws Exception {
        DetailActivity d = TestSupport.openWorkspace(server, A1);
        Bundle plan = d.getIntent().getBundleExtra("bundle");
        TestSupport.openItem(d, "签字");
        Dialog pad = ShadowDialog.getLatestDialog();
        // The trigger aborts every insert into otheritem, so saving the signature row fails.
        exec("create trigger nosig before insert on otheritem begin select raise(abort, 'no sig'); end");
        try {
            pad.findViewById(R.id.tablet_ok).performClick();
        } finally {
            // The trigger is dropped even if the click throws, so the next statements and tests
            // can insert again.
            exec("drop trigger nosig");
        }
        assertTrue(pad.isShowing());
        assertFalse(TestSupport.isDone(d, plan, "签字"));
    }

    @Test
    public void relatedDataListsThePlansRowsButNotTheSpecialFunctions() throws Exception {
        DetailActivity d = TestSupport.openWorkspace(server, A1);
        Fragment f = TestSupport.openItem(d, "相关数据");
        assertTrue(f instanceof RelateData11Fragment);
        ListView lv = f.getView().findViewById(R.id.lv_show);
        // The adapter is set only after the rows are loaded.
        TestSupport.waitFor("related data", () -> lv.getAdapter() != null);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            RelateDataEntity e = (RelateDataEntity) lv.getAdapter().getItem(i);
            items.add(e.getItem() + " " + e.getSpec1() + " " + e.getSpec2());
        }
        // Only two rows, in this order, are listed; the special functions are not among them.
        assertEquals(Arrays.asList("曳引机 YJ275A DZE-14", "控制柜 LCB-II YVF-15K"), items);
        // Rendering row 0 checks that the second spec value reaches tv_spec2.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("DZE-14", ((TextView) row.findViewById(R.id.tv_spec2)).getText().toString());
    }

    @Test
    public void eachCatalogItemOpensItsScreen() throws Exception {
        DetailActivity d = TestSupport.openWorkspace(server, A1);
        // A LinkedHashMap opens the items in the listed order; 签字 and 选择类别 are left out because
        // they open a dialog and a window instead of a fragment.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("相关数据", RelateData11Fragment.class);
        screens.put("整治项目", RemedyProject12Fragment.class);
        screens.put("末次自检", LastCheck13Fragment.class);
        screens.put("最近更换情况", PartChange14Fragment.class);
        screens.put("表单检查", Sheet15Fragment.class);
        screens.put("现场状况", PartCheckFragment.class);
        // All six parts share ProjectFragment1 and differ only in their part argument.
        for (String part : Arrays.asList("机房", "井道", "底坑", "轿厢", "现场", "功能验证")) {
            screens.put(part, ProjectFragment1.class);
        }
        screens.put("特殊功能", SpecialFragment.class);
        screens.put("电路板代码", PCBFragment.class);
        screens.put("井道结构", ShaftStructFragment.class);
        screens.put("不合格原因", ReasonFragment.class);
        screens.put("不良项示意图", BadShowFragment.class);
        screens.put("采集未保存", CollectFragment.class);
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            Fragment f = TestSupport.openItem(d, e.getKey());
            assertEquals(e.getKey(), e.getValue(), f.getClass());
            assertEquals(e.getKey(), f.getArguments().getString("title"));
            assertEquals(e.getKey(), f.getArguments().getString("part"));
            assertEquals(A1, f.getArguments().getString("mfg"));
            // One screen at a time.
            assertEquals(1, d.getSupportFragmentManager().getFragments().size());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** In the type window: waits for the types, taps one, confirms; returns the DetailActivity it opens. */
    private Intent choose(Intent window, String type) {
        // Builds the window from the given intent; it loads its types in the background, hence the
        // wait below.
        ChooseTypeWindow c = Robolectric.buildActivity(ChooseTypeWindow.class, window).setup().get();
        GridView lv = c.findViewById(R.id.lv_show);
        TestSupport.waitFor("types", () -> lv.getAdapter() != null);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            types.add((String) lv.getAdapter().getItem(i));
        }
        // The same three types are offered in both flows that call this helper.
        assertEquals(Arrays.asList("YPVF", "YPVF-MRL", "YS-ES"), types);
        // Tapping the type's index selects it before confirming.
        lv.performItemClick(null, types.indexOf(type), 0);
        c.findViewById(R.id.bt_confirm).performClick();
        // the worker starts the workspace, then finishes the window
        TestSupport.waitFor("DetailActivity", () -> shadowOf(c).peekNextStartedActivity() != null && c.isFinishing());
        // getNextStartedActivity consumes the intent, and the caller receives it to open or
        // inspect.
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(c.isFinishing());
        return next;
    }

    /** The catalog's item names by group, as the list holds them. */
    private static List<List<String>> catalog(DetailActivity d) {
        // Each child of the adapter is a Map whose "name" key holds the item's display name.
        ExpandableListAdapter a = ((ExpandableListView) d.findViewById(R.id.elv_catalog)).getExpandableListAdapter();
        List<List<String>> groups = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            List<String> names = new ArrayList<>();
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                names.add((String) ((Map<?, ?>) a.getChild(g, c)).get("name"));
            }
            groups.add(names);
        }
        return groups;
    }

    /** Item name → whether its row in the catalog shows it done. */
    private static Map<String, Boolean> shownDone(DetailActivity d) {
        ExpandableListView lv = d.findViewById(R.id.elv_catalog);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        Map<String, Boolean> done = new LinkedHashMap<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                // The row view is built from the adapter, and an item counts as done when its text
                // starts with ✓.
                TextView row = (TextView) a.getChildView(g, c, false, null, lv);
                String name = (String) ((Map<?, ?>) a.getChild(g, c)).get("name");
                done.put(name, row.getText().toString().startsWith("✓"));
            }
        }
        return done;
    }

    /**
     * The key bundle that getMfgData takes: plan number, planned date and kind A.
     */
    private static Bundle key(String mfg, String preDate) {
        Bundle b = new Bundle();
        b.putString("mfg", mfg);
        b.putString("pre_date", preDate);
        b.putString("kind", "A");
        return b;
    }

    /**
     * true opens the connection from UpDbHelper and false the one from DnDbHelper.
     */
    private static SQLiteDatabase open(boolean up) {
        return up ? UpDbHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink()
                : DnDbHelper.getDBHelper(RuntimeEnvironment.getApplication()).openLink();
    }

    /**
     * getDBHelper is given null here, and each caller reaches this only after open, so the helper
     * already exists.
     */
    private static void close(boolean up) {
        if (up) {
            UpDbHelper.getDBHelper(null).closeLink();
        } else {
            DnDbHelper.getDBHelper(null).closeLink();
        }
    }

    /**
     * The cursor is closed by try-with-resources before the finally block closes the connection;
     * the result is the number of matching rows.
     */
    private static int count(boolean up, String sql, String... args) {
        try (Cursor c = open(up).rawQuery(sql, args)) {
            return c.getCount();
        } finally {
            close(up);
        }
    }

    /**
     * Always runs on the database that open(true) returns, where the trigger and the judging
     * updates take effect.
     */
    private static void exec(String sql, String... args) {
        try {
            open(true).execSQL(sql, args);
        } finally {
            close(true);
        }
    }

    /**
     * Returns the first column of the first row, or null when the query matches no row.
     */
    private static String value(String sql, String... args) {
        try (Cursor c = open(true).rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            close(true);
        }
    }
}

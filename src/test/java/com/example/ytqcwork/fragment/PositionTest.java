/*
 * Robolectric tests of the position check screens "机房" and "底坑" for plan 17A00101.
 * ProjectFragment1 lists a position's main items; tapping one starts ProjectServiceActivity with
 * that item's sub-rows, and the test builds that activity from the started intent. iv_back saves
 * the rows and finishes it, and the test hands the result back to the workspace with
 * receiveResult, using the intent stored in the field opened by openRow, so openRow must come
 * before back. Static helpers drive the main looper while polling, tap popup choices, count or
 * change database rows, and open the add-item window. The tests cover data limits and auto
 * judgements, save checks, recycled row views, saving on leave, and added items.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.AddProjectActivity;
import com.example.ytqcwork.activity.AddProjectWindow;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.activity.ProjectServiceActivity;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    /**
     * Started for each test in setUp and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    /** Waits for the workers while the main clock runs (the screens post with delays). */
    static void waitShown(String what, BooleanSupplier condition) {
        // Each poll first runs the main looper for 100 ms, so work the screens post with a delay
        // can run between checks.
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Taps the choice in the popup the last tap opened (judge/grade list or duty-unit list) and closes it. */
    static void choose(String choice) {
        // Takes the latest popup, so it must follow the tap that opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.lv_choice);
        // Judge and grade choices use lv_choice; the duty-unit popup has lv_popup instead.
        if (list == null) {
            list = popup.getContentView().findViewById(R.id.lv_popup);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is built fresh with getView; judge and grade rows are TextViews
            // themselves, while duty-unit rows hold their text in tv_name.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.tv_name);
            // A prefix match is enough, so a unit code such as "11" picks the entry whose text
            // starts with it.
            if (text.getText().toString().startsWith(choice)) {
                // An item click on a TextView row chooses it and closes the popup; other rows are
                // clicked to tick them, and the popup is dismissed by hand.
                if (row instanceof TextView) {
                    list.performItemClick(row, i, i);
                } else {
                    row.performClick();
                    popup.dismiss();
                }
                // Runs the updates the choice posted before the caller reads the row.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A choice that is not offered fails the test.
        throw new AssertionError("no choice " + choice);
    }

    /** Rows of the table for plan 17A00101 that match the condition. */
    static int rows(Context ctx, String table, String where) {
        // The table and condition are pasted into the SQL, and only the plan number is bound;
        // callers pass fixed literal conditions.
        return TestSupport.count(UpDbHelper.getDBHelper(ctx).openLink(),
                "select count(*) from " + table + " where mfg=? and " + where, "17A00101");
    }

    /** Sets columns of the rows of check_table_01 for plan 17A00101 that match the condition. */
    static void update(Context ctx, String set, String where) {
        SQLiteDatabase db = UpDbHelper.getDBHelper(ctx).openLink();
        try {
            // Changes the rows before a screen is opened, so the screen loads the new values; the
            // link is closed in the finally block.
            db.execSQL("update check_table_01 set " + set + " where mfg=? and " + where, new Object[]{"17A00101"});
        } finally {
            UpDbHelper.getDBHelper(ctx).closeLink();
        }
    }

    /** Builds the AddProjectWindow the host just started and waits until it shows its row. */
    static AddProjectWindow openAddWindow(Activity host) {
        // The intent of the last activity the host started; calling this takes it off the shadow's
        // queue.
        Intent intent = shadowOf(host).getNextStartedActivity();
        AddProjectWindow w = Robolectric.buildActivity(AddProjectWindow.class, intent).setup().get();
        // the window reads its row on a thread of its own, then shows it
        TestSupport.waitFor("added item", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(AddProjectWindow.class.getName())));
        // Runs the show step that the reading thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return w;
    }

    static void type(TextView et, String text) {
        // Focus is taken, the text set, then focus cleared, because these screens store a field's
        // value when it loses focus.
        et.requestFocus();
        et.setText(text);
        et.clearFocus();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView openPosition(DetailActivity detail, String name, int mainItems) {
        ProjectFragment1 f = (ProjectFragment1) TestSupport.openItem(detail, name);
        ListView lv = f.getView().findViewById(R.id.lv_show);
        // Waits until the adapter is set and exactly mainItems rows are laid out.
        waitShown(name, () -> lv.getAdapter() != null && lv.getChildCount() == mainItems);
        return lv;
    }

    /**
     * Intent of the last row screen that openRow started; back hands it to receiveResult so the
     * result is matched to that request.
     */
    private Intent opened;

    private ProjectServiceActivity openRow(DetailActivity detail, ListView lv, int position) {
        // The item click starts ProjectServiceActivity, whose intent is then taken from the
        // workspace's shadow.
        lv.performItemClick(lv.getChildAt(position), position, position);
        opened = shadowOf(detail).getNextStartedActivity();
        ProjectServiceActivity s = Robolectric.buildActivity(ProjectServiceActivity.class, opened).setup().get();
        ListView rows = s.findViewById(R.id.lv_child);
        // Waits until every sub-row has a laid-out child view, so row(s, i) can reach each of
        // them.
        waitShown("rows", () -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getCount());
        return s;
    }

    /** iv_back: the rows are saved, and the answer goes back to the position's list. */
    private void back(DetailActivity detail, ProjectServiceActivity s) {
        s.findViewById(R.id.iv_back).performClick();
        // iv_back saves first and then finishes, so isFinishing shows the save is done.
        TestSupport.waitFor("saved", s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Delivers the row screen's result to the workspace, which then refreshes the position
        // list.
        shadowOf(detail).receiveResult(opened, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(ListView lv, String toast) {
        // The save button is found through the list's root view rather than through the fragment.
        lv.getRootView().findViewById(R.id.iv_save).performClick();
        TestSupport.waitForToast(toast);
    }

    private static View row(ProjectServiceActivity s, int i) {
        // Runs pending main-looper work before reading the child; the index is used directly as a
        // child index.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) s.findViewById(R.id.lv_child)).getChildAt(i);
    }

    private static void type(View row, int id, String text) {
        type((TextView) row.findViewById(id), text);
    }

    @Test
    public void checkPosition() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        // 机房 has two main items; index 1 is 曳引机.
        ListView lv = openPosition(detail, "机房", 2);
        assertEquals("曳引机", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_main)).getText().toString());
        ProjectServiceActivity s = openRow(detail, lv, 1);
        // JF0201 曳引机运行噪音: dB, at most 80, whole numbers
        type(row(s, 0), R.id.et_data, "85.5");
        TestSupport.waitForToast("填写数据位数不符合要求，请保留整数");
        type(row(s, 0), R.id.et_data, "85");
        // 85 is above the limit of 80, so the row is judged N without a tap.
        assertEquals("N", ((Button) row(s, 0).findViewById(R.id.second_judge)).getText().toString());
        // JF0202 制动器动作可靠: judged N by hand, with duty unit, remark and photo
        row(s, 1).findViewById(R.id.second_judge).performClick();
        choose("N");
        row(s, 1).findViewById(R.id.duty_unit).performClick();
        choose("11");
        type(row(s, 1), R.id.et_remark, "制动器异响");
        row(s, 1).findViewById(R.id.bt_photo1).performClick();
        TestSupport.answerCamera(s);
        // With both sub-rows already N, choosing N for the main item by hand is expected to show
        // this toast.
        s.findViewById(R.id.first_judge).performClick();
        choose("N");
        TestSupport.waitForToast("子项中必须有一项为N");

        back(detail, s);
        // After the result comes back, the position list shows N for 曳引机.
        waitShown("list again", () -> "N".equals(((Button) lv.getChildAt(1).findViewById(R.id.first_judge)).getText().toString()));
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='JF0201' and data='85' and second_judge='N'"));
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='JF0202' and second_judge='N' and duty_unit='11'"
                + " and remark='制动器异响' and photo1 like '%.jpg'"));
        // Both sub-rows of 曳引机 carry first_judge N, so the main item's judgement is written to
        // each of its rows.
        assertEquals(2, rows(detail, "check_table_01", "main_item='曳引机' and first_judge='N'"));
    }

    @Test
    public void savePosition() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        ListView lv = openPosition(detail, "底坑", 2);
        // The save is refused while DK0101 has no data; the toast names the item's code and text.
        save(lv, "DK0101-缓冲器压缩行程 未填写数据");
        ProjectServiceActivity s = openRow(detail, lv, 0);
        type(row(s, 0), R.id.et_data, "60");
        back(detail, s);
        // With the data entered, the next refusal is DK0102's missing photo, which the photo2
        // button below supplies.
        save(lv, "DK0102-底坑无积水杂物 未拍照");
        // A refused save leaves the item not done.
        assertFalse(TestSupport.isDone(detail, plan, "底坑"));
        s = openRow(detail, lv, 1);
        row(s, 0).findViewById(R.id.bt_photo2).performClick();
        TestSupport.answerCamera(s);
        back(detail, s);
        save(lv, "保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "底坑"));
    }

    /** Rows with limits: data never written is saved empty, and each row's value is checked on its own. */
    @Test
    public void rowsWithLimits() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        // 机房环境: JF0101 照度 at least 200, JF0102 温度 5 to 40; their data never written (null)
        update(detail, "data=null", "main_item='机房环境'");
        ListView lv = openPosition(detail, "机房", 2);
        ProjectServiceActivity s = openRow(detail, lv, 0);
        // The row screen is opened and left without typing anything, so the rows are saved as
        // loaded.
        back(detail, s);
        // No row ends up with the text 'null' as its data.
        assertEquals(0, rows(detail, "check_table_01", "main_item='机房环境' and data='null'"));
        // the same value in the next row is checked against that row's limits
        s = openRow(detail, lv, 0);
        type(row(s, 0), R.id.et_data, "100");
        type(row(s, 1), R.id.et_data, "100");
        // 100 is below JF0101's minimum of 200, so it is judged N.
        assertEquals("N", ((Button) row(s, 0).findViewById(R.id.second_judge)).getText().toString());
        // The same 100 is above JF0102's maximum of 40, so that row is also N under its own
        // limits.
        assertEquals("N", ((Button) row(s, 1).findViewById(R.id.second_judge)).getText().toString());
    }

    /** A reused row view shows the judgement of the row it is bound to, not of the one it showed. */
    @Test
    public void reusedRowViewsShowTheirOwnJudgement() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        // Opposite judgements on the two main items and on the two rows of 曳引机 set up the
        // rebinding checks below.
        update(detail, "first_judge='N'", "main_item='机房环境'");
        update(detail, "first_judge=''", "main_item='曳引机'");
        update(detail, "second_judge='N'", "bad_coder='JF0201'");
        update(detail, "second_judge=''", "bad_coder='JF0202'");
        // 机房: the view of 机房环境 (N) bound to 曳引机 (no first judgement) shows Y
        ListView lv = openPosition(detail, "机房", 2);
        View shown = lv.getChildAt(0);
        assertEquals("N", ((Button) shown.findViewById(R.id.first_judge)).getText().toString());
        // Passing the shown view as the recycled view rebinds it to position 1.
        View bound = lv.getAdapter().getView(1, shown, lv);
        assertEquals("曳引机", ((TextView) bound.findViewById(R.id.tv_main)).getText().toString());
        // An empty first judgement shows as Y, not as the N left in the reused view.
        assertEquals("Y", ((Button) bound.findViewById(R.id.first_judge)).getText().toString());
        // 曳引机's rows: the view of JF0201 (N) bound to JF0202 (no judgement) hides duty unit and grade
        ProjectServiceActivity s = openRow(detail, lv, 1);
        ListView rows = s.findViewById(R.id.lv_child);
        shown = row(s, 0);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.duty_unit).getVisibility());
        // The view of JF0201 is rebound to JF0202, which has no second judgement.
        bound = rows.getAdapter().getView(1, shown, rows);
        assertEquals("JF0202", ((TextView) bound.findViewById(R.id.tv_code)).getText().toString());
        // The duty unit and grade are hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, bound.findViewById(R.id.duty_unit).getVisibility());
        assertEquals(View.INVISIBLE, bound.findViewById(R.id.duty_grade).getVisibility());
    }

    /** Leaving the workspace with back: the pause of the position screen still saves it. */
    @Test
    public void leavingSavesThePosition() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        ListView lv = openPosition(detail, "底坑", 2);
        ProjectServiceActivity s = openRow(detail, lv, 0);
        type(row(s, 0), R.id.et_data, "60");
        back(detail, s);
        s = openRow(detail, lv, 1);
        row(s, 0).findViewById(R.id.bt_photo2).performClick();
        TestSupport.answerCamera(s);
        back(detail, s);
        // Data and photo are in place, but the item is not done until it is saved.
        assertFalse(TestSupport.isDone(detail, plan, "底坑"));
        Fragment f = detail.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        // finish followed by capping the fragment at STARTED pauses it as leaving with back would.
        detail.finish();
        detail.getSupportFragmentManager().beginTransaction().setMaxLifecycle(f, Lifecycle.State.STARTED).commitNow();
        // settle waits for the save that the pause queued; that save sets the done mark.
        TestSupport.settle(f);
        assertTrue(TestSupport.isDone(detail, plan, "底坑"));
    }

    @Test
    public void addItem() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        ListView lv = openPosition(detail, "机房", 2);
        // bt_add1 starts AddProjectActivity for this position; the test builds it from the started
        // intent.
        lv.getRootView().findViewById(R.id.bt_add1).performClick();
        AddProjectActivity add = Robolectric.buildActivity(AddProjectActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView added = add.findViewById(R.id.lv_add);
        // bt_add adds one empty row to the add list.
        add.findViewById(R.id.bt_add).performClick();
        waitShown("added row", () -> added.getChildCount() == 1);
        AddProjectWindow w = openAdded(add, added);
        w.findViewById(R.id.second_judge).performClick();
        // Judging before a defect code is typed is refused with a toast.
        TestSupport.waitForToast("请先输入不良代码");
        type(w.findViewById(R.id.tv_code), "JF9901");
        type(w.findViewById(R.id.tv_content), "机房门锁损坏");
        w.findViewById(R.id.second_judge).performClick();
        choose("N");
        w.findViewById(R.id.duty_grade).performClick();
        choose("B");
        w.findViewById(R.id.bt_photo2).performClick();
        TestSupport.answerCamera(w);
        w.findViewById(R.id.bt_save).performClick();
        // The window's result code is delivered to the add screen with no data, so the list
        // reloads.
        shadowOf(add).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
        waitShown("list again", () -> "JF9901".equals(((TextView) added.getChildAt(0).findViewById(R.id.tv_code)).getText().toString()));
        // The added row is stored in check_table_add under position 机房, with the code, text,
        // judge, grade and photo entered.
        assertEquals(1, rows(detail, "check_table_add", "bad_coder='JF9901' and bad_item='机房门锁损坏' and second_judge='N'"
                + " and duty_grade='B' and photo2 like '%.jpg' and position='机房'"));
        // another position's add screen does not list it
        openPosition(detail, "底坑", 2).getRootView().findViewById(R.id.bt_add1).performClick();
        ListView other = Robolectric.buildActivity(AddProjectActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get().findViewById(R.id.lv_add);
        waitShown("other position's rows", () -> other.getAdapter() != null);
        assertEquals(0, other.getAdapter().getCount());

        w = openAdded(add, added);
        assertEquals("JF9901", ((TextView) w.findViewById(R.id.tv_code)).getText().toString());
        // Delete is expected to remove the row and finish the window with a result.
        w.findViewById(R.id.bt_delete).performClick();
        shadowOf(add).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
        waitShown("row gone", () -> added.getChildCount() == 0);
        // The condition 1=1 counts every row of the table for the plan; none remain.
        assertEquals(0, rows(detail, "check_table_add", "1=1"));
    }

    private static AddProjectWindow openAdded(AddProjectActivity add, ListView added) {
        // Taps the first added row, which starts AddProjectWindow.
        added.performItemClick(added.getChildAt(0), 0, 0);
        return openAddWindow(add);
    }
}

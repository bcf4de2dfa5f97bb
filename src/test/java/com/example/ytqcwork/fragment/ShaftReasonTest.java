/*
 * Covers two company-check items for 17A00101: 井道结构, with three spinners, and 不合格原因, with a list
 * of check boxes. Each test picks values, presses bt_confirm, checks the stored row in
 * jingdao_structure or unqualified_reason through rows, and checks whether the item is marked done
 * in the plan. Each test then makes an unsaved change and presses bt_cancel to bring back the
 * stored choices.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import server.StandInServer;

/** 井道结构 and 不合格原因 of a company check. */
@RunWith(RobolectricTestRunner.class)
public class ShaftReasonTest {

    private static final String A1 = "17A00101";

    private StandInServer server;
    private DetailActivity detail;
    /**
     * The plan bundle from the workspace intent, passed to isDone with the item name.
     */
    private Bundle plan;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        detail = TestSupport.openWorkspace(server, A1);
        plan = detail.getIntent().getBundleExtra("bundle");
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    @Test
    public void shaftStructureChosenSavedAndShownAgain() {
        View v = TestSupport.openItem(detail, "井道结构").getView();
        // The screen first reads the stored row (none yet) on a thread of its own.
        long end = System.currentTimeMillis() + 1000;
        // waitFor serves here only as a one-second clock, with no screen state to wait on.
        TestSupport.waitFor("stored row read", () -> System.currentTimeMillis() > end);
        // Positions 1, 2 and 3 of the left, after and right spinners are stored as 砖混, 钢结构 and 其他,
        // as the query below checks.
        choose(v, R.id.sp_left, 1);
        choose(v, R.id.sp_after, 2);
        choose(v, R.id.sp_right, 3);
        v.findViewById(R.id.bt_confirm).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "井道结构"));
        assertEquals(1, rows("select _id from jingdao_structure where mfg=? and shaft_left=? and shaft_after=?"
                + " and shaft_right=? and upload_flag=?", A1, "砖混", "钢结构", "其他", "0"));
        // The second count shows the save wrote a single row for the unit.
        assertEquals(1, rows("select _id from jingdao_structure where mfg=?", A1));

        // Opened again, the screen shows the stored choices.
        View again = TestSupport.openItem(detail, "井道结构").getView();
        // Waited for because the stored row is read on the screen's own thread.
        TestSupport.waitFor("stored choices", () -> selected(again, R.id.sp_left) == 1
                && selected(again, R.id.sp_after) == 2 && selected(again, R.id.sp_right) == 3);

        // Cancel drops an unsaved choice: the stored one is shown again.
        choose(again, R.id.sp_left, 2);
        again.findViewById(R.id.bt_cancel).performClick();
        TestSupport.waitFor("stored choice again", () -> selected(again, R.id.sp_left) == 1);
    }

    @Test
    public void reasonsTickedAreSavedAndNoneTickedSavesNothing() {
        View v = TestSupport.openItem(detail, "不合格原因").getView();
        ListView lv = v.findViewById(R.id.lv_show);
        // Three reasons are listed.
        assertEquals(3, lv.getAdapter().getCount());

        // Confirm with nothing ticked still toasts 保存成功, but no row is written and the item stays
        // not done.
        v.findViewById(R.id.bt_confirm).performClick();
        TestSupport.waitForToast("保存成功");
        assertEquals(0, rows("select _id from unqualified_reason where mfg=?", A1));
        assertFalse(TestSupport.isDone(detail, plan, "不合格原因"));

        // Ticking a row toggles its box: 工事原因 and 业主原因.
        lv.getAdapter().getView(0, null, lv).performClick();
        // Positions 0 and 2 are stored as a single comma-joined value, 工事原因 first.
        lv.getAdapter().getView(2, null, lv).performClick();
        v.findViewById(R.id.bt_confirm).performClick();
        assertEquals(1, rows("select _id from unqualified_reason where mfg=? and unqualified_reason=?"
                + " and upload_flag=?", A1, "工事原因,业主原因", "0"));
        assertTrue(TestSupport.isDone(detail, plan, "不合格原因"));

        // Cancel drops an unsaved tick (工厂原因): the stored reasons are shown again.
        lv.getAdapter().getView(1, null, lv).performClick();
        v.findViewById(R.id.bt_cancel).performClick();
        // getCheckBoxIDList gives the ticked reasons, which after cancel are the stored pair
        // again.
        assertEquals(Arrays.asList("工事原因", "业主原因"),
                ((CheckBoxAdapter) lv.getAdapter()).getCheckBoxIDList());
    }

    private static void choose(View v, int spinner, int position) {
        ((Spinner) v.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets the spinner's selection reach its listener before the next
        // step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static int selected(View v, int spinner) {
        return ((Spinner) v.findViewById(spinner)).getSelectedItemPosition();
    }

    private int rows(String sql, String... args) {
        // The select is wrapped as a subquery and counted, so the result is how many rows it
        // returns.
        return TestSupport.count(UpDbHelper.getDBHelper(detail).openLink(),
                "select count(*) from (" + sql + ")", args);
    }
}

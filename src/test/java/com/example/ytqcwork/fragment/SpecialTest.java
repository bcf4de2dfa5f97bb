/*
 * Robolectric test of the "特殊功能" check item, which shows two rows (SF0101 and SF0102). Three
 * things are checked: a single judged row with a remark is saved and marks the item done, bt_all
 * passes every row, and a change made just before leaving is still written by the save that
 * onPause queues. Results are read from check_table_01 through PositionTest.rows.
 */
package com.example.ytqcwork.fragment;

import static com.example.ytqcwork.fragment.PositionTest.choose;
import static com.example.ytqcwork.fragment.PositionTest.rows;
import static com.example.ytqcwork.fragment.PositionTest.type;
import static com.example.ytqcwork.fragment.PositionTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.lifecycle.Lifecycle;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialTest {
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

    @Test
    public void specialFunctions() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        SpecialFragment f = (SpecialFragment) TestSupport.openItem(detail, "特殊功能");
        ListView lv = f.getView().findViewById(R.id.lv_child);
        // Rows are indexed directly below, so the wait requires exactly two children.
        waitShown("special rows", () -> lv.getAdapter() != null && lv.getChildCount() == 2);
        // per row: SF0102 地震管制运行 fails, with a remark
        lv.getChildAt(1).findViewById(R.id.second_judge).performClick();
        choose("N");
        type(lv.getChildAt(1).findViewById(R.id.et_remark), "地震开关未接");
        // Judging alone does not mark the item done; only the save does.
        assertFalse(TestSupport.isDone(detail, plan, "特殊功能"));
        f.getView().findViewById(R.id.iv_save).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "特殊功能"));
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='SF0102' and second_judge='N' and remark='地震开关未接'"));
        // SF0101 was never touched, yet it is saved with second_judge Y, so an unjudged row is
        // saved as passed.
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='SF0101' and second_judge='Y'"));

        // all pass
        ListAdapter before = lv.getAdapter();
        f.getView().findViewById(R.id.bt_all).performClick();
        // The wait needs both a new adapter and a Y on row 1, which was N before.
        waitShown("all passed", () -> lv.getAdapter() != before && lv.getChildCount() == 2
                && "Y".equals(((Button) lv.getChildAt(1).findViewById(R.id.second_judge)).getText().toString()));
        // bt_all sets both judges of the item's two rows to Y.
        assertEquals(2, rows(detail, "check_table_01", "main_item='特殊功能' and second_judge='Y' and first_judge='Y'"));

        // Left with back: the save that onPause queues while the activity finishes still runs.
        lv.getChildAt(1).findViewById(R.id.second_judge).performClick();
        choose("N");
        type(lv.getChildAt(1).findViewById(R.id.et_remark), "地震开关松动");
        detail.finish();
        // Limiting an already resumed fragment to STARTED moves it back through onPause only, not
        // onStop. commitNow applies that at once, after finish.
        detail.getSupportFragmentManager().beginTransaction().setMaxLifecycle(f, Lifecycle.State.STARTED).commitNow();
        // The queued save runs only once the pending work has been run here.
        TestSupport.settle(f);
        // The new remark proves this save wrote the row after finish.
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='SF0102' and second_judge='N' and remark='地震开关松动'"));
    }
}

/*
 * Robolectric tests of the "现场状况" check item in the workspace of elevator 17A00101, driven through
 * the app's own views. The item's rows are judged, filled in and photographed, saved, extended
 * with an added row that is then deleted, reopened, and uploaded. Each step is checked against the
 * local tables (check_table_01, check_table_add) through PositionTest.rows, and finally against
 * the JSON the server received. Each test gets a freshly started server and closes every screen
 * before stopping it.
 */
package com.example.ytqcwork.fragment;

import static com.example.ytqcwork.fragment.PositionTest.choose;
import static com.example.ytqcwork.fragment.PositionTest.openAddWindow;
import static com.example.ytqcwork.fragment.PositionTest.rows;
import static com.example.ytqcwork.fragment.PositionTest.type;
import static com.example.ytqcwork.fragment.PositionTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.AddProjectWindow;
import com.example.ytqcwork.activity.DetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SiteConditionTest {
    /**
     * Started anew for each test in setUp and stopped in tearDown, so no test sees another test's
     * uploads.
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

    /**
     * Opens the item and waits until lv_show has an adapter and exactly three children, because
     * callers index rows 0 to 2 directly. Row 0 is the main item and rows 1 and 2 are its two
     * items.
     */
    private static ListView open(DetailActivity detail) {
        PartCheckFragment f = (PartCheckFragment) TestSupport.openItem(detail, "现场状况");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        waitShown("site rows", () -> lv.getAdapter() != null && lv.getChildCount() == 3);
        return lv;
    }

    @Test
    public void checkSiteCondition() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        ListView lv = open(detail);
        assertEquals("现场环境", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_main)).getText().toString());
        // the main item's judge sets every row of it
        ListAdapter before = lv.getAdapter();
        // The judge rebuilds the list, so the wait below compares the adapter by identity with the
        // old one; without it the next clicks could land on stale row views.
        lv.getChildAt(0).findViewById(R.id.first_judge).performClick();
        choose("N");
        waitShown("judged rows", () -> lv.getAdapter() != before && lv.getChildCount() == 3);
        // Row 1 is overridden to X after the main judge set every row to N.
        lv.getChildAt(1).findViewById(R.id.second_judge).performClick();
        choose("X");
        type(lv.getChildAt(2).findViewById(R.id.et_data), "30");
        type(lv.getChildAt(2).findViewById(R.id.et_remark), "照明不足");
        lv.getChildAt(2).findViewById(R.id.duty_unit).performClick();
        choose("16");
        lv.getChildAt(2).findViewById(R.id.duty_grade).performClick();
        choose("A");
        // The camera answer arrives through answerCamera; the photo file name must then be stored
        // on row 2.
        lv.getChildAt(2).findViewById(R.id.bt_photo1).performClick();
        TestSupport.answerCamera(detail);
        // Worked result: XZ0101 (row 1) keeps first_judge N from the main judge with its own X,
        // while XZ0102 (row 2) was never judged itself yet has second_judge N. So the main judge
        // sets both judges of each row.
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='XZ0101' and second_judge='X' and first_judge='N'"));
        assertEquals(1, rows(detail, "check_table_01", "bad_coder='XZ0102' and second_judge='N' and first_judge='N'"
                + " and data='30' and remark='照明不足' and duty_unit='16' and duty_grade='A' and photo1 like '%.jpg'"));

        // the save marks the required item done
        lv.getRootView().findViewById(R.id.iv_save).performClick();
        // Done-state is looked up with the plan bundle the workspace was opened with.
        TestSupport.waitFor("site condition done", () -> TestSupport.isDone(detail,
                detail.getIntent().getBundleExtra("bundle"), "现场状况"));

        // added rows: bt_add, then the row opens its editor
        ListView added = lv.getRootView().findViewById(R.id.lv_add);
        // One click of bt_add shows exactly one row in lv_add, and that row must be clicked to
        // open its editor.
        lv.getRootView().findViewById(R.id.bt_add).performClick();
        waitShown("added row", () -> added.getAdapter() != null && added.getChildCount() == 1);
        added.performItemClick(added.getChildAt(0), 0, 0);
        AddProjectWindow w = openAddWindow(detail);
        type(w.findViewById(R.id.tv_code), "XZ9901");
        w.findViewById(R.id.bt_save).performClick();
        // Robolectric does not deliver the window's result by itself, so it is handed back to the
        // workspace here.
        shadowOf(detail).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
        waitShown("added row shown", () -> "XZ9901".equals(
                ((TextView) added.getChildAt(0).findViewById(R.id.tv_code)).getText().toString()));
        // Added rows are stored per item, under position equal to the item name.
        assertEquals(1, rows(detail, "check_table_add", "position='现场状况' and bad_coder='XZ9901'"));

        // the last added row deleted: the list empties with it
        added.performItemClick(added.getChildAt(0), 0, 0);
        AddProjectWindow del = openAddWindow(detail);
        del.findViewById(R.id.bt_delete).performClick();
        shadowOf(detail).receiveResult(del.getIntent(), shadowOf(del).getResultCode(), null);
        // Checked through the adapter count, since an empty list has no child view to read.
        waitShown("added row gone", () -> added.getAdapter().getCount() == 0);

        // opened again: the rows are kept
        TestSupport.openItem(detail, "特殊功能");
        ListView again = open(detail);
        assertEquals("30", ((TextView) again.getChildAt(2).findViewById(R.id.et_data)).getText().toString());

        // judged and uploaded from the plan list: the server gets the rows as entered
        JSONArray sent = TestSupport.uploadFromPlanList(server, "17A00101").getJSONArray("check_table");
        JSONObject x1 = row(sent, "XZ0101");
        JSONObject x2 = row(sent, "XZ0102");
        assertEquals("X", x1.getString("erjieDecide"));
        assertEquals("N", x2.getString("erjieDecide"));
        assertEquals("30", x2.getString("shiceData"));
        assertEquals("照明不足", x2.getString("beizhu"));
        assertEquals("16", x2.getString("zerenUnit"));
        assertEquals("A", x2.getString("zerenLevel"));
        assertTrue(x2.getString("zhaopian1").endsWith(".jpg"));
    }

    /** The workspace recreated while the camera is open: the photo still reaches its row. */
    @Test
    public void photoKeptWhenRecreatedDuringCamera() throws Exception {
        // A separate controller over the same workspace intent, so the test can recreate this
        // activity while the camera is open.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                TestSupport.openWorkspace(server, "17A00101").getIntent()).setup();
        open(c.get()).getChildAt(2).findViewById(R.id.bt_photo1).performClick();
        TestSupport.answerCameraRecreated(c);
        // c.get() is read after the recreation, so the rows are counted through the new activity.
        assertEquals(1, rows(c.get(), "check_table_01", "bad_coder='XZ0102' and photo1 like '%.jpg'"));
    }

    /**
     * Returns the first sent row whose buliangCode matches, and fails the test with that code when
     * none does.
     */
    private static JSONObject row(JSONArray rows, String code) {
        for (int i = 0; i < rows.size(); i++) {
            if (code.equals(rows.getJSONObject(i).getString("buliangCode"))) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("not sent: " + code);
    }
}

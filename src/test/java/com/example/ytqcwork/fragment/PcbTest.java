/*
 * Robolectric tests of the board-code item "电路板代码" for plan 17A00101. The first test checks the
 * plan's two boards and their defaults, changes the result to N in a choice popup, ticks a duty
 * unit in a second popup, enters site code, remark and a photo, saves, and reads the row back from
 * pcb_version. The second test checks that a photo taken while the workspace is recreated still
 * reaches the board's row. Popups are found as the latest PopupWindow known to the application's
 * shadow, so every lookup has to follow the tap that opened that popup.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import server.StandInServer;

/** 电路板代码: the plan's boards with their defaults, edited row by row, saved. */
@RunWith(RobolectricTestRunner.class)
public class PcbTest {

    /**
     * Started fresh for each test and stopped in tearDown.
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

    @Test
    public void boardsListedWithDefaultsEditedAndSaved() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        PCBFragment f = (PCBFragment) TestSupport.openItem(detail, "电路板代码");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("boards", () -> lv.getAdapter() != null);

        // qc_pcb's two boards of the plan, with the defaults judge Y, unit 11, grade B, code Q7030A.
        View row = row(lv, 0);
        // Two boards for this plan; the first has system code MB01, and the second is of type 门机.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("MB01", text(row, R.id.tv_system));
        assertEquals("门机", text(row(lv, 1), R.id.tv_type));
        assertEquals("Q7030A", text(row, R.id.tv_bad_code));
        assertEquals("Y", text(row, R.id.sp_result));
        assertEquals("11", text(row, R.id.duty_unit));
        assertEquals("B", text(row, R.id.duty_grade));

        // Result N (the list reloads and shows the duty unit).
        ListAdapter before = lv.getAdapter();
        row.findViewById(R.id.sp_result).performClick();
        // Position 1 of the result choices gives N, as the assertion below shows.
        choose(1);
        TestSupport.waitFor("reload", () -> lv.getAdapter() != before);
        // The row is fetched again because the reload rebinds the list's child views.
        row = row(lv, 0);
        assertEquals("N", text(row, R.id.sp_result));
        // The duty unit is visible once the result is N.
        assertEquals(View.VISIBLE, row.findViewById(R.id.duty_unit).getVisibility());

        // Duty unit: 16工事 ticked in the popup of the EL company-check units.
        row.findViewById(R.id.duty_unit).performClick();
        // The latest popup is the one that the duty-unit tap just opened.
        PopupWindow units = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView unitList = units.getContentView().findViewById(R.id.lv_popup);
        // Two EL company-check units are listed; index 1 is the unit with code 16.
        assertEquals(2, unitList.getAdapter().getCount());
        // getView with no recycled view builds a fresh row, and clicking it ticks that unit.
        unitList.getAdapter().getView(1, null, unitList).performClick();
        units.dismiss();
        // After the popup is dismissed, the row shows the ticked unit's code.
        assertEquals("16", text(row, R.id.duty_unit));

        // Site code and remark are stored when they lose focus; a photo button takes it.
        EditText site = row.findViewById(R.id.et_site);
        EditText remark = row.findViewById(R.id.et_remark);
        site.requestFocus();
        site.setText("S-0042");
        remark.requestFocus();
        remark.setText("版本旧");
        row.findViewById(R.id.bt_photo1).performClick();
        // answerCamera returns only a file name; joining it to YTConstants.FILE_PICTURE gives the
        // full path the row is expected to store.
        File photo = new File(YTConstants.FILE_PICTURE, TestSupport.answerCamera(detail));
        assertEquals("完成拍照", text(row, R.id.bt_photo1));

        // Saving is what writes the done mark checked below.
        f.getView().findViewById(R.id.iv_save).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "电路板代码"));
        // The board's row is found by plan and system code MB01.
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select judge, duty_unit,"
                + " site_code, remark, photo1 from pcb_version where mfg=? and system_code=?",
                new String[]{"17A00101", "MB01"})) {
            assertTrue(c.moveToFirst());
            assertEquals("N", c.getString(0));
            assertEquals("16", c.getString(1));
            assertEquals("S-0042", c.getString(2));
            assertEquals("版本旧", c.getString(3));
            // The stored photo path must equal the picture folder plus the camera's file name
            // exactly.
            assertEquals(photo.getPath(), c.getString(4));
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }
    }

    /** The workspace recreated while the camera is open: the photo still reaches the board's row. */
    @Test
    public void boardPhotoKeptWhenRecreatedDuringCamera() throws Exception {
        // A controller lets answerCameraRecreated recreate the workspace while the camera is open.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                TestSupport.openWorkspace(server, "17A00101").getIntent()).setup();
        PCBFragment f = (PCBFragment) TestSupport.openItem(c.get(), "电路板代码");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("boards", () -> lv.getAdapter() != null);
        row(lv, 0).findViewById(R.id.bt_photo1).performClick();
        File photo = new File(YTConstants.FILE_PICTURE, TestSupport.answerCameraRecreated(c));
        // Here the whole path is matched with equality, not with a LIKE pattern.
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(c.get()).openLink(), "select count(*) from"
                + " pcb_version where mfg=? and system_code=? and photo1=?", "17A00101", "MB01", photo.getPath()));
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        // 50 ms of main-looper time lets the list lay out its rows before a child is read; the
        // index is offset by the first visible position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a choice of the latest choice popup (PopupWindowModel), which closes it. */
    private static void choose(int position) {
        // This must run right after the tap that opened the choice popup, since it takes the
        // latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = popup.getContentView().findViewById(R.id.lv_choice);
        // No view is passed; position and id are both the choice index, and the click closes the
        // popup.
        choices.performItemClick(null, position, position);
    }
}

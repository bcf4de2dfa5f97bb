/*
 * Walks one workspace through the 表单检查 item of Sheet15Fragment. Sheets offered in a popup are
 * chosen, copied from the download folder into the record folder, listed, opened in a viewer and
 * deleted. choose clicks bt_choose, ticks rows in the sheet popup and confirms, and records counts
 * rows in check_related_record_table for the plan's mfg, pre_date and kind. The test also checks a
 * sheet whose downloaded file is missing, a repeated choice and a batch that mixes an attached
 * sheet with a new one, each refused with a toast.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import server.StandInServer;

/** 表单检查: sheets chosen from the downloaded ones, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SheetTest {
    /**
     * Record name of the first offered sheet; its file is a byte copy of 电梯检查记录表.xls from the
     * download folder.
     */
    private static final String SHEET = "10001_04_电梯检查记录表_17A00101_01.xls";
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
    public void sheetChosenCopiedOpenedAndDeleted() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        Sheet15Fragment f = (Sheet15Fragment) TestSupport.openItem(detail, "表单检查");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("sheets", () -> lv.getAdapter() != null);
        assertEquals(0, lv.getAdapter().getCount());
        assertFalse(TestSupport.isDone(detail, plan, "表单检查"));

        // A sheet whose file was never downloaded is refused, and nothing is recorded.
        Files.delete(Paths.get(YTConstants.FILE_DOWNLOAD, "平衡系数测定表.xls"));
        // Position 2 is the sheet whose file was just deleted; the popup still closes, with
        // nothing listed or recorded.
        PopupWindow missing = choose(f, 2);
        TestSupport.waitForToast("平衡系数测定表.xls不存在");
        TestSupport.waitFor("popup closed", () -> !missing.isShowing());
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, records(detail, plan));
        assertFalse(TestSupport.isDone(detail, plan, "表单检查"));

        // The downloaded sheets are offered; the first one is copied into the record folder.
        PopupWindow popup = choose(f, 0);
        // The list must hold the sheet and the popup must be closed before the copy is checked.
        TestSupport.waitFor("copied", () -> lv.getAdapter().getCount() == 1 && !popup.isShowing());
        assertEquals(SHEET, text(row(lv, 0), R.id.tv_file));
        File record = new File(YTConstants.FILE_RECORD, SHEET);
        // The record file must match the downloaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(YTConstants.FILE_DOWNLOAD, "电梯检查记录表.xls")),
                Files.readAllBytes(record.toPath()));
        // One attached sheet is enough to mark the item done.
        assertTrue(TestSupport.isDone(detail, plan, "表单检查"));

        // Choosing it again is refused.
        ShadowToast.reset();
        choose(f, 0);
        TestSupport.waitForToast(SHEET + "已填加，如需添加请删除后重试");
        assertEquals(1, lv.getAdapter().getCount());

        // The name opens the sheet in a viewer.
        row(lv, 0).findViewById(R.id.tv_file).performClick();
        // The viewer intent uses ACTION_VIEW and the Excel MIME type, and its data URI ends in the
        // record name.
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals(SHEET, view.getData().getLastPathSegment());

        // Delete, after the confirm.
        row(lv, 0).findViewById(R.id.bt_delete).performClick();
        // Only the dialog's positive button removes the row and the record file.
        TestSupport.waitForDialog("确认要删除该文件吗？");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.waitFor("deleted", () -> lv.getAdapter().getCount() == 0);
        assertFalse(record.exists());

        // A batch holding a sheet already attached changes nothing, so its other sheet can be
        // chosen alone afterwards.
        choose(f, 1);
        TestSupport.waitFor("second sheet", () -> lv.getAdapter().getCount() == 1);
        ShadowToast.reset();
        // Positions 0 and 1 together: 1 is already attached, so the toast names it and the list
        // stays at one row.
        PopupWindow batch = choose(f, 0, 1);
        TestSupport.waitForToast("10001_04_扶梯检查记录表_17A00101_01.xls已填加");
        TestSupport.waitFor("popup closed", () -> !batch.isShowing());
        assertEquals(1, lv.getAdapter().getCount());
        // Position 0 alone is then accepted, giving two rows and two records.
        choose(f, 0);
        TestSupport.waitFor("both sheets", () -> lv.getAdapter().getCount() == 2);
        assertEquals(2, records(detail, plan));
    }

    /** bt_choose, the rows' check boxes ticked in this order, 确认; returns the popup. */
    private static PopupWindow choose(Sheet15Fragment f, int... positions) {
        // Every click of bt_choose offers the same three sheets.
        f.getView().findViewById(R.id.bt_choose).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sheets = popup.getContentView().findViewById(R.id.lv_popup);
        assertEquals(3, sheets.getAdapter().getCount());
        for (int position : positions) {
            // getView builds a fresh row view, and clicking it ticks that row's box, in the order
            // the positions are given.
            sheets.getAdapter().getView(position, null, sheets).performClick();
        }
        popup.getContentView().findViewById(R.id.bt_confirm).performClick();
        return popup;
    }

    /** The sheets recorded for the plan (check_related_record_table). */
    private static int records(DetailActivity detail, Bundle plan) {
        // Counts sheets recorded for this plan's mfg, pre_date and kind.
        return TestSupport.count(UpDbHelper.getDBHelper(detail).openLink(), "select count(*) from"
                + " check_related_record_table where mfg=? and pre_date=? and kind=?",
                plan.getString("mfg"), plan.getString("pre_date"), plan.getString("kind"));
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        // Idles the main looper 50 ms so the list has laid out its rows before a child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts from the first visible row; a position outside the visible range gives
        // null.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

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
    private static final String SHEET = "10001_04_电梯检查记录表_17A00101_01.xls";
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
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

        // The downloaded sheets are offered; the first one is copied into the record folder.
        PopupWindow popup = choose(f, 0);
        TestSupport.waitFor("copied", () -> lv.getAdapter().getCount() == 1 && !popup.isShowing());
        assertEquals(SHEET, text(row(lv, 0), R.id.tv_file));
        File record = new File(YTConstants.FILE_RECORD, SHEET);
        assertArrayEquals(Files.readAllBytes(Paths.get(YTConstants.FILE_DOWNLOAD, "电梯检查记录表.xls")),
                Files.readAllBytes(record.toPath()));
        assertTrue(TestSupport.isDone(detail, plan, "表单检查"));

        // Choosing it again is refused.
        ShadowToast.reset();
        choose(f, 0);
        TestSupport.waitForToast(SHEET + "已填加，如需添加请删除后重试");
        assertEquals(1, lv.getAdapter().getCount());

        // The name opens the sheet in a viewer.
        row(lv, 0).findViewById(R.id.tv_file).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        assertEquals(SHEET, view.getData().getLastPathSegment());

        // Delete, after the confirm.
        row(lv, 0).findViewById(R.id.bt_delete).performClick();
        TestSupport.waitForDialog("确认要删除该文件吗？");
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TestSupport.waitFor("deleted", () -> lv.getAdapter().getCount() == 0);
        assertFalse(record.exists());
    }

    /** bt_choose, the row's check box ticked, 确认; returns the popup. */
    private static PopupWindow choose(Sheet15Fragment f, int position) {
        f.getView().findViewById(R.id.bt_choose).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView sheets = popup.getContentView().findViewById(R.id.lv_popup);
        assertEquals(3, sheets.getAdapter().getCount());
        sheets.getAdapter().getView(position, null, sheets).performClick();
        popup.getContentView().findViewById(R.id.bt_confirm).performClick();
        return popup;
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric tests of the part-change item "最近更换情况" for plan 17A00101, run against a server that
 * setUp starts and tearDown stops. Each test opens the workspace through TestSupport, opens the
 * item, waits for the list adapter, then checks the part rows shown, what the screen wrote to
 * part_change_detail_table, or what an upload sent. The row helper runs the main looper before
 * reading a child view, because list rows exist only after a layout pass. The tests share only the
 * server field, so no state carries from one test to the next.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import server.StandInServer;

/** 最近更换情况: the plan's replaced parts, their remark and photos, and the done mark. */
@RunWith(RobolectricTestRunner.class)
public class PartChangeTest {
    /**
     * A new server for every test, so uploads recorded by one test are not seen by another.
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
    public void partPhotosSavedToItsRowAndMarkedDone() throws Exception {
        // The workspace intent carries the plan bundle, which isDone reads below to check the
        // item's done mark.
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        PartChange14Fragment f = (PartChange14Fragment) TestSupport.openItem(detail, "最近更换情况");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        // The list gets its adapter only once the parts have loaded, so the test polls for it
        // before counting rows.
        TestSupport.waitFor("parts", () -> lv.getAdapter() != null);
        // This plan has exactly one replaced part: 门机皮带, with safety code AQ-001.
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertEquals("门机皮带", text(row, R.id.tv_product_name));
        assertEquals("AQ-001", text(row, R.id.tv_safety_coder));

        // The remark is stored when its field loses focus (a photo button takes it).
        EditText remark = row.findViewById(R.id.et_remark);
        remark.requestFocus();
        remark.setText("已更换");
        row.findViewById(R.id.bt_photo1).performClick();
        // answerCamera returns the file name of the photo it delivered; it is compared below with
        // the last segment of the stored path.
        String photo1 = TestSupport.answerCamera(detail);
        row.findViewById(R.id.bt_photo2).performClick();
        String photo2 = TestSupport.answerCamera(detail);
        // Both buttons change their label only after a photo has been stored for the row.
        assertEquals("完成拍照", text(row, R.id.bt_photo1));
        assertEquals("完成拍照", text(row, R.id.bt_photo2));
        // The row is read straight from the local database by plan and safety code; the finally
        // block closes the link this query opened.
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select remark, photo1, photo2"
                + " from part_change_detail_table where mfg=? and safety_coder=?",
                new String[]{"17A00101", "AQ-001"})) {
            assertTrue(c.moveToFirst());
            assertEquals("已更换", c.getString(0));
            assertStoredPhoto(photo1, c.getString(1));
            assertStoredPhoto(photo2, c.getString(2));
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }

        // Remark and photos alone do not set the done mark; only a successful save does.
        assertFalse(TestSupport.isDone(detail, plan, "最近更换情况"));
        f.getView().findViewById(R.id.iv_save).performClick();
        // The success toast must appear before the done mark is checked.
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "最近更换情况"));

        // judged and uploaded from the plan list: the server gets the part's remark and photos
        JSONObject part = TestSupport.uploadFromPlanList(server, "17A00101")
                .getJSONArray("part_change_detail_table").getJSONObject(0);
        // The upload uses its own field names: safety_coder goes out as safetPartCode, remark as
        // beizhu, photo1 and photo2 as zhaopian1 and zhaopian2.
        assertEquals("AQ-001", part.getString("safetPartCode"));
        assertEquals("已更换", part.getString("beizhu"));
        // The upload carries the bare file name, while the local row keeps the full path (see
        // assertStoredPhoto).
        assertEquals(photo1, part.getString("zhaopian1"));
        assertEquals(photo2, part.getString("zhaopian2"));
    }

    /** The workspace recreated while the camera is open: the photo still reaches the part's row. */
    @Test
    public void partPhotoKeptWhenRecreatedDuringCamera() throws Exception {
        // A controller is built, not just the opened activity, so answerCameraRecreated can
        // recreate the workspace while the camera is out.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                TestSupport.openWorkspace(server, "17A00101").getIntent()).setup();
        PartChange14Fragment f = (PartChange14Fragment) TestSupport.openItem(c.get(), "最近更换情况");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("parts", () -> lv.getAdapter() != null);
        row(lv, 0).findViewById(R.id.bt_photo1).performClick();
        String photo = TestSupport.answerCameraRecreated(c);
        // The pattern '%/' plus the file name matches a stored full path ending in that name;
        // exactly one row of the part must hold it.
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(c.get()).openLink(), "select count(*) from"
                + " part_change_detail_table where mfg=? and safety_coder=? and photo1 like ?",
                "17A00101", "AQ-001", "%/" + photo));
    }

    /** The plan opened again under a second kind gets its own part rows. */
    @Test
    public void partRowsCopiedForASecondKind() throws Exception {
        // The intent and its bundle are copied, so setting kind E leaves the first workspace's
        // intent unchanged.
        Intent intent = new Intent(TestSupport.openWorkspace(server, "17A00101").getIntent());
        Bundle kindE = new Bundle(intent.getBundleExtra("bundle"));
        kindE.putString("kind", "E");
        intent.putExtra("bundle", kindE);
        DetailActivity d2 = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        PartChange14Fragment f = (PartChange14Fragment) TestSupport.openItem(d2, "最近更换情况");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("parts", () -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("AQ-001", text(row(lv, 0), R.id.tv_safety_coder));
        // Exactly one row is stored under kind E for the plan: the part row copied for the second
        // kind.
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(d2).openLink(), "select count(*) from"
                + " part_change_detail_table where mfg=? and kind=?", "17A00101", "E"));
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        // Running the main looper for 50 ms lets the list finish layout. Child views cover only
        // the visible rows, so the position is offset by the first visible one: with first visible
        // 0, position 0 is child 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row holds the photo's path: the camera's file, which holds the JPEG. */
    private static void assertStoredPhoto(String name, String stored) {
        // Only the file name has to match; the directory is the camera's.
        assertEquals(name, new File(stored).getName());
        // A non-empty file shows the JPEG data really reached the stored path; the message names
        // that path.
        assertTrue(stored, new File(stored).length() > 0);
    }
}

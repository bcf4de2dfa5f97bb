/*
 * Opens the 末次自检 item as LastCheck13Fragment for two plans. For 17A00101 the list has one row with
 * its last data and result; new data and result N are stored in last_check_record of the up
 * database, and the item is marked done only after iv_save. For 17A00102 the list is empty and the
 * item is done as soon as it opens.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.StandInServer;

/** 末次自检: this time's data and result per row, and the done mark. */
@RunWith(RobolectricTestRunner.class)
public class LastCheckTest {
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
    public void dataAndResultPerRowSavedAndMarkedDone() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        LastCheck13Fragment f = (LastCheck13Fragment) TestSupport.openItem(detail, "末次自检");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        // The adapter is set after the item opens, so the test waits for it.
        TestSupport.waitFor("last checks", () -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertEquals("JX0101", text(row, R.id.tv_code));
        assertEquals("平层精度超差", text(row, R.id.tv_content));
        assertEquals("12", text(row, R.id.tv_last_data));
        // The row starts with result Y, so choosing position 1 in the choice list is what changes
        // it to N.
        assertEquals("Y", text(row, R.id.sp_result));

        // The data is stored when its field loses focus (the result button takes it); result N.
        EditText data = row.findViewById(R.id.et_current_data);
        // The field must hold focus first so that clicking the result button moves the focus away
        // and stores the data.
        data.requestFocus();
        data.setText("10");
        row.findViewById(R.id.sp_result).performClick();
        // The choice list is the latest popup window the application has shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.lv_choice)).performItemClick(null, 1, 1);
        assertEquals("N", text(row, R.id.sp_result));
        // The stored values are read straight from the up database, and the link is closed even if
        // an assertion fails.
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select data, result"
                + " from last_check_record where mfg=? and bad_code=?", new String[]{"17A00101", "JX0101"})) {
            assertTrue(c.moveToFirst());
            assertEquals("10", c.getString(0));
            assertEquals("N", c.getString(1));
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }

        // Storing data and result does not mark the item done; only the save button does.
        assertFalse(TestSupport.isDone(detail, plan, "末次自检"));
        f.getView().findViewById(R.id.iv_save).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "末次自检"));
    }

    @Test
    public void planWithoutLastChecksIsMarkedDoneWhenOpened() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00102");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        LastCheck13Fragment f = (LastCheck13Fragment) TestSupport.openItem(detail, "末次自检");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("last checks", () -> lv.getAdapter() != null);
        // An empty list for this plan is enough for the item to be marked done without any save.
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(TestSupport.isDone(detail, plan, "末次自检"));
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        // Idling the main looper for 50 ms lets the list lay out its rows; the child index is
        // offset by the first visible position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

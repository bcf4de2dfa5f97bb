/*
 * Drives the 整治项目 screen of the workspace for 17A00101 under Robolectric, against a server that
 * TestSupport starts before each test and stops after it. Each test finds the
 * RemedyProject12Fragment list and taps views on its laid-out rows and in the popups they open. It
 * then reads spe_main, or spe_main_add for added remedies, through UpDbHelper to check what was
 * stored. Activities the screens start are only recorded by Robolectric, so the tests build them
 * from the recorded intents and hand their results back through the activity shadows. The helpers
 * at the end idle the main looper before a row is read and take each popup as the latest one the
 * application showed.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.example.ytqcwork.activity.AddRemedyActivity;
import com.example.ytqcwork.activity.AddRemedyWindow;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.db.UpDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import server.StandInServer;

/** 整治项目: the plan's remedies, their state, duty unit and photos, and the done mark. */
@RunWith(RobolectricTestRunner.class)
public class RemedyTest {
    /**
     * A new server is started in setUp and stopped in tearDown for every test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, since TestSupport.openWorkspace takes this server as an
        // argument.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so the next test starts with no screens open
        // and its own server.
        TestSupport.closeScreens();
        server.stop();
    }

    @Test
    public void remedyStateUnitAndPhotosSavedAndMarkedDone() throws Exception {
        // The workspace intent's bundle is the plan that isDone later takes, together with the
        // item name, to say whether the item is marked done.
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        RemedyProject12Fragment f = (RemedyProject12Fragment) TestSupport.openItem(detail, "整治项目");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        // Waits until the fragment has set an adapter on the list; the assertions after it expect
        // the single remedy SP2501.
        TestSupport.waitFor("remedies", () -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        View row = row(lv, 0);
        assertEquals("SP2501", text(row, R.id.tv_code));
        assertEquals("更换层门自闭装置钢丝绳", text(row, R.id.tv_content));

        // State N shows the duty unit; 16工事 is ticked among the EL company-check units.
        row.findViewById(R.id.sp_state).performClick();
        ListView choices = popup().getContentView().findViewById(R.id.lv_choice);
        // Position and id 1 pick the second entry of the state choices, which the row then shows
        // as N.
        choices.performItemClick(null, 1, 1);
        assertEquals("N", text(row, R.id.sp_state));
        assertEquals(View.VISIBLE, row.findViewById(R.id.duty_unit).getVisibility());
        row.findViewById(R.id.duty_unit).performClick();
        PopupWindow units = popup();
        ListView unitList = units.getContentView().findViewById(R.id.lv_popup);
        // The unit popup holds two rows; getView(1) builds the second row's view, and clicking it
        // ticks that unit, so the row shows 16 once the popup is dismissed.
        assertEquals(2, unitList.getAdapter().getCount());
        unitList.getAdapter().getView(1, null, unitList).performClick();
        units.dismiss();
        assertEquals("16", text(row, R.id.duty_unit));

        row.findViewById(R.id.bt_photo1).performClick();
        // Each photo button starts the camera, and answerCamera returns the name of the photo file
        // handed back, which is later matched against the stored path.
        String photo1 = TestSupport.answerCamera(detail);
        row.findViewById(R.id.bt_photo2).performClick();
        String photo2 = TestSupport.answerCamera(detail);
        assertEquals("完成拍照", text(row, R.id.bt_photo1));
        assertEquals("完成拍照", text(row, R.id.bt_photo2));

        // The item is not done before the save; the save that toasts 保存成功 is what marks it done.
        assertFalse(TestSupport.isDone(detail, plan, "整治项目"));
        f.getView().findViewById(R.id.iv_save).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "整治项目"));
        // The stored row is looked up by mfg and remedy code, and the link is closed in finally
        // even when an assertion fails.
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select state, unit, photo1,"
                + " photo2 from spe_main where mfg=? and code=?", new String[]{"17A00101", "SP2501"})) {
            assertTrue(c.moveToFirst());
            assertEquals("N", c.getString(0));
            assertEquals("16", c.getString(1));
            assertStoredPhoto(photo1, c.getString(2));
            assertStoredPhoto(photo2, c.getString(3));
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }
    }

    /** The workspace recreated while the camera is open: the photo still reaches the remedy's row. */
    @Test
    public void remedyPhotoKeptWhenRecreatedDuringCamera() throws Exception {
        // The activity is built again from the intent of the workspace TestSupport opened, so it
        // shows the same plan, but through a controller that answerCameraRecreated can recreate.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class,
                TestSupport.openWorkspace(server, "17A00101").getIntent()).setup();
        RemedyProject12Fragment f = (RemedyProject12Fragment) TestSupport.openItem(c.get(), "整治项目");
        ListView lv = f.getView().findViewById(R.id.lv_show);
        TestSupport.waitFor("remedies", () -> lv.getAdapter() != null);
        row(lv, 0).findViewById(R.id.bt_photo1).performClick();
        // After the recreated activity gets the camera answer, the like pattern "%/" plus the name
        // matches a stored full path whose last segment is that photo, so a count of one shows
        // photo1 of SP2501 holds it.
        String photo = TestSupport.answerCameraRecreated(c);
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(c.get()).openLink(), "select count(*) from"
                + " spe_main where mfg=? and code=? and photo1 like ?", "17A00101", "SP2501", "%/" + photo));
    }

    @Test
    public void addedRemedyEditedInItsWindowThenDeleted() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, "17A00101");
        RemedyProject12Fragment f = (RemedyProject12Fragment) TestSupport.openItem(detail, "整治项目");
        // bt_add1 starts AddRemedyActivity; Robolectric only records the intent, so the test
        // builds that activity from the recorded intent.
        f.getView().findViewById(R.id.bt_add1).performClick();
        AddRemedyActivity add = Robolectric.buildActivity(AddRemedyActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView lv = add.findViewById(R.id.lv_add);
        TestSupport.waitFor("added list", () -> lv.getAdapter() != null);
        // The added list starts empty; bt_add then adds one empty row.
        assertEquals(0, lv.getAdapter().getCount());
        add.findViewById(R.id.bt_add).performClick();
        TestSupport.waitFor("new row", () -> lv.getAdapter().getCount() == 1);

        // openRow waits until duty_unit shows text, so the window has loaded the new row before
        // anything is clicked.
        AddRemedyWindow w = openRow(add, lv);
        // Before a code is typed, a photo or the state (which shows the duty unit) asks for it.
        ShadowToast.reset();
        // ShadowToast was reset just before, so the toast waited for next can only come from this
        // click.
        w.findViewById(R.id.bt_photo1).performClick();
        TestSupport.waitForToast("请先输入对策代码");
        ShadowToast.reset();
        w.findViewById(R.id.sp_state).performClick();
        TestSupport.waitForToast("请先输入对策代码");

        EditText code = w.findViewById(R.id.tv_code);
        EditText content = w.findViewById(R.id.tv_content);
        // Focus is moved to each field before its text is set, as typing into it would.
        code.requestFocus();
        code.setText("CS01");
        content.requestFocus();
        content.setText("加装护罩");
        // With a code present the state popup opens; position 1 picks N, as on the main list.
        w.findViewById(R.id.sp_state).performClick();
        ((ListView) popup().getContentView().findViewById(R.id.lv_choice)).performItemClick(null, 1, 1);
        w.findViewById(R.id.duty_unit).performClick();
        PopupWindow units = popup();
        ListView unitList = units.getContentView().findViewById(R.id.lv_popup);
        // The second unit is ticked, which the row shows as 16 after the window is saved.
        unitList.getAdapter().getView(1, null, unitList).performClick();
        units.dismiss();
        // Position 0 of the grade choices is stored as grade A, as the database check below
        // expects.
        w.findViewById(R.id.duty_grade).performClick();
        ((ListView) popup().getContentView().findViewById(R.id.lv_choice)).performItemClick(null, 0, 0);
        w.findViewById(R.id.bt_photo1).performClick();
        // answerCamera is given the window here, since it is the window that started the camera.
        String photo1 = TestSupport.answerCamera(w);
        w.findViewById(R.id.bt_photo2).performClick();
        String photo2 = TestSupport.answerCamera(w);
        // bt_save finishes the window, and closeWindow passes its result code to the list screen
        // so the list is reloaded.
        w.findViewById(R.id.bt_save).performClick();
        closeWindow(add, w);

        View row = row(lv, 0);
        assertEquals("CS01", text(row, R.id.tv_code));
        assertEquals("加装护罩", text(row, R.id.tv_content));
        assertEquals("N", text(row, R.id.sp_state));
        assertEquals("16", text(row, R.id.duty_unit));
        assertEquals("完成拍照", text(row, R.id.bt_photo2));
        // Added remedies are kept in spe_main_add, looked up here by mfg and the code CS01 typed
        // in the window.
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select photo1, photo2, grade"
                + " from spe_main_add where mfg=? and code=?", new String[]{"17A00101", "CS01"})) {
            assertTrue(c.moveToFirst());
            assertStoredPhoto(photo1, c.getString(0));
            assertStoredPhoto(photo2, c.getString(1));
            assertEquals("A", c.getString(2));
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }

        // The reopened window shows CS01, so it loads the stored row rather than an empty one.
        AddRemedyWindow again = openRow(add, lv);
        assertEquals("CS01", ((EditText) again.findViewById(R.id.tv_code)).getText().toString());
        // bt_delete also finishes the window; once its result is handed back the list is empty.
        again.findViewById(R.id.bt_delete).performClick();
        closeWindow(add, again);
        assertEquals(0, lv.getAdapter().getCount());
    }

    /** Taps the list's first row: the window that opens, with its row loaded. */
    private static AddRemedyWindow openRow(AddRemedyActivity add, ListView lv) {
        // Clicking the first row starts AddRemedyWindow for a result; nextForResult passes over
        // activities started without one.
        lv.performItemClick(row(lv, 0), 0, 0);
        AddRemedyWindow w = Robolectric.buildActivity(AddRemedyWindow.class,
                nextForResult(add)).setup().get();
        TestSupport.waitFor("window", () -> text(w.getWindow().getDecorView(), R.id.duty_unit).length() > 0);
        return w;
    }

    /** The window has finished with OK; the list screen gets the result. */
    private static void closeWindow(AddRemedyActivity add, AddRemedyWindow w) {
        // The window must already be finishing; the list screen gets its result code with the
        // window's own intent and no result data.
        assertTrue(w.isFinishing());
        shadowOf(add).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), null);
        TestSupport.waitFor("reload", () -> true);
    }

    /** The laid-out row of the list (a frame lets the list lay out its rows). */
    private static View row(ListView lv, int position) {
        // Idling the main looper for 50 ms lets queued layout and adapter work run before a child
        // view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // getChildAt counts from the first visible row, so the position is shifted by
        // getFirstVisiblePosition; a row outside the visible range gives null.
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static PopupWindow popup() {
        // This is the popup most recently shown anywhere in the application, so it must be read
        // right after the click that opens it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The next activity started for a result (skipping plain starts). */
    private static Intent nextForResult(Activity a) {
        ShadowActivity.IntentForResult started;
        // Activities started with a plain start come back with requestCode -1 and are skipped
        // until one started for a result is found.
        do {
            started = shadowOf(a).getNextStartedActivityForResult();
        } while (started.requestCode == -1);
        return started.intent;
    }

    /** The row holds the photo's path: the camera's file, which holds the JPEG. */
    private static void assertStoredPhoto(String name, String stored) {
        // Only the file name is compared, since the stored value is a full path; File.length is 0
        // for a missing file, so the second check shows the file exists with content.
        assertEquals(name, new File(stored).getName());
        assertTrue(stored, new File(stored).length() > 0);
    }
}

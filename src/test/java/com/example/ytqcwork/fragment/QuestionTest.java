/*
 * Robolectric test of the questionnaire item "维修" for the outside-check plan 16E00201. It sets the
 * five level spinners, two reasons and a contact, saves, and reads discovery_content back in _id
 * order. It then reopens the item to see the answers shown, uploads the plan and counts the rows
 * sent, and finally checks that the save queued by pausing the screen while the activity finishes
 * still runs. LEVELS holds the five spinner ids in screen order, so index i in it is spinner
 * position i.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.example.ytqcwork.R;
import com.example.ytqcwork.TestSupport;
import com.example.ytqcwork.activity.DetailActivity;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.https.UpLoadApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

/** 维修: the questionnaire of an outside check. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    /**
     * Plan number whose workspace includes the 维修 questionnaire.
     */
    private static final String E1 = "16E00201";
    /**
     * Spinner ids in screen order; the test selects position i on the i-th spinner.
     */
    private static final int[] LEVELS = {R.id.bt_level1, R.id.bt_level2, R.id.bt_level3, R.id.bt_level4,
            R.id.bt_level5};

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
    public void answersSavedAsRowsShownAgainAndUploaded() throws Exception {
        DetailActivity detail = TestSupport.openWorkspace(server, E1);
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        View v = TestSupport.openItem(detail, "维修").getView();

        // Levels 5, 4, 3, 2, 1 (the spinners list them in that order), a reason, the contact.
        for (int i = 0; i < LEVELS.length; i++) {
            ((Spinner) v.findViewById(LEVELS[i])).setSelection(i);
        }
        // Lets the spinner selections reach the screen before the text fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        edit(v, R.id.et_reason5, "保养不及时");
        edit(v, R.id.et_reason6, "门有异响");
        edit(v, R.id.et_object, "物业");
        edit(v, R.id.et_name, "王经理");
        edit(v, R.id.et_phone, "13800000000");
        v.findViewById(R.id.iv_save).performClick();
        // Waits for the done mark, which the save writes.
        TestSupport.waitFor("saved", () -> TestSupport.isDone(detail, plan, "维修"));

        List<String> rows = new ArrayList<>();
        try (Cursor c = UpDbHelper.getDBHelper(detail).openLink().rawQuery("select level, reason, unit, name,"
                + " phone from discovery_content where mfg=? order by _id", new String[]{E1})) {
            // Each row is joined as level|reason|unit|name|phone.
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3)
                        + "|" + c.getString(4));
            }
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }
        // Unit, name and phone are repeated on every row.
        String contact = "|物业|王经理|13800000000";
        // The five spinners give five rows with levels 5 down to 1 and an empty reason, except
        // that the level-1 row carries reason5; reason6 is a sixth row with an empty level.
        assertEquals(Arrays.asList("5|" + contact, "4|" + contact, "3|" + contact, "2|" + contact,
                "1|保养不及时" + contact, "|门有异响" + contact), rows);

        // Opened again (after the first screen's own save on leaving), the answers are shown.
        TestSupport.openItem(detail, "不良项示意图");
        // Opening another item leaves the questionnaire, whose own save runs then; one second of
        // wall time is waited so that it finishes first.
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor("leaving save", () -> System.currentTimeMillis() > end);
        Fragment question = TestSupport.openItem(detail, "维修");
        View again = question.getView();
        // The answers are loaded again and shown in the fields.
        TestSupport.waitFor("answers shown", () -> "王经理".equals(text(again, R.id.et_name))
                && "保养不及时".equals(text(again, R.id.et_reason5))
                && "门有异响".equals(text(again, R.id.et_reason6)));
        for (int i = 0; i < LEVELS.length; i++) {
            // Each spinner is restored to the position it was given.
            assertEquals(i, ((Spinner) again.findViewById(LEVELS[i])).getSelectedItemPosition());
        }

        // The upload sends the six rows.
        new UpLoadApi(detail).uploadData(Collections.singletonList(new Bundle(plan)));
        // All six stored rows are sent in the first upload.
        assertEquals(6, server.getUploads().get(0).getJSONArray("discovery_content").size());

        // Left with back: the save that onPause queues while the activity finishes still runs.
        edit(again, R.id.et_reason6, "门关不严");
        // finish, then capping the fragment at STARTED, pauses it while the activity is finishing.
        detail.finish();
        detail.getSupportFragmentManager().beginTransaction()
                .setMaxLifecycle(question, Lifecycle.State.STARTED).commitNow();
        // Waits for the queued save, which stores the changed reason6.
        TestSupport.settle(question);
        // Exactly one row now has reason6's new text.
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(detail).openLink(),
                "select count(*) from discovery_content where mfg=? and reason=?", E1, "门关不严"));
    }

    private static void edit(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }
}

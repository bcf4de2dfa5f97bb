/*
 * Records up and down currents in the 平衡系数 item of plan 17A00101, checks that the item is marked
 * done, that saving again keeps one pending row with the new value, that reopening the item shows
 * the stored values, and that the upload sends that row under pingheng_electricity.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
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

import java.util.Collections;

import server.StandInServer;

/** 平衡系数: the up and down currents recorded, shown again and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    private static final String A1 = "17A00101";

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
    public void currentsSavedShownAgainAndUploaded() throws Exception {
        // openWorkspace gives the detail screen of the plan, and its intent's bundle is the plan
        // key used for the done check and the upload.
        DetailActivity detail = TestSupport.openWorkspace(server, A1);
        Bundle plan = detail.getIntent().getBundleExtra("bundle");
        View v = TestSupport.openItem(detail, "平衡系数").getView();
        edit(v, R.id.bc_up, "45.5");
        edit(v, R.id.bc_dn, "47");
        v.findViewById(R.id.bt_confirm).performClick();
        TestSupport.waitForToast("保存成功");
        assertTrue(TestSupport.isDone(detail, plan, "平衡系数"));

        // Saved again with another value: still one row for the plan, with the new value.
        edit(v, R.id.bc_dn, "48");
        v.findViewById(R.id.bt_confirm).performClick();
        // Only rows still waiting for upload (upload_flag 0) for A1 are counted; the second save
        // must update that row, not add one.
        assertEquals(1, TestSupport.count(UpDbHelper.getDBHelper(detail).openLink(), "select count(*) from"
                + " pingheng_electricity where mfg=? and upload_flag=?", A1, "0"));

        // The values are loaded into the reopened item after it appears, hence the wait on both
        // fields.
        View again = TestSupport.openItem(detail, "平衡系数").getView();
        TestSupport.waitFor("stored values", () -> "45.5".equals(text(again, R.id.bc_up))
                && "48".equals(text(again, R.id.bc_dn)));

        // The upload (as PrimaryActivity's bt_upload calls it) sends the row.
        new UpLoadApi(detail).uploadData(Collections.singletonList(new Bundle(plan)));
        // The first upload's pingheng_electricity array carries the values as strings under their
        // own field names.
        JSONArray sent = server.getUploads().get(0).getJSONArray("pingheng_electricity");
        assertEquals(1, sent.size());
        assertEquals("45.5", sent.getJSONObject(0).getString("pinghengElectricityUp"));
        assertEquals("48", sent.getJSONObject(0).getString("pinghengElectricityDn"));
    }

    /**
     * Sets the text only; nothing is saved until the confirm button is clicked.
     */
    private static void edit(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((EditText) v.findViewById(id)).getText().toString();
    }
}

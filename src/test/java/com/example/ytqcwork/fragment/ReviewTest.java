/*
 * Exercises three review items of the company check for 17A00101: the bad-item list, the
 * unsaved-item list and the bad-item export. setUp opens the workspace once per test. The tests
 * then write check_table_01 directly through exec and judgeN to put rows into the state each list
 * selects, open the item and wait until the list shows the expected bad codes. A row is opened in
 * ProjectWindow by clicking the nested child list, and back hands the window's OK result to the
 * workspace so the list reloads. count wraps any select in count(*) to check the stored judgements
 * and data.
 */
package com.example.ytqcwork.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.example.ytqcwork.activity.ProjectWindow;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** The reviews of a company check: 不良项示意图, 采集未保存, 不良项输出. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /**
     * The unit every test opens, and the mfg value in each query on check_table_01.
     */
    private static final String A1 = "17A00101";

    private StandInServer server;
    private DetailActivity detail;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        detail = TestSupport.openWorkspace(server, A1);
    }

    @After
    public void tearDown() {
        TestSupport.closeScreens();
        server.stop();
    }

    @Test
    public void badItemsListedEditedInTheWindowAndJudgedAsAGroup() {
        // Both rows get second_judge N first; first_judge is then set to N for JF0101 and emptied
        // for JD0101, the two cases the reused-row check needs.
        judgeN("JF0101", "JD0101");
        exec("update check_table_01 set first_judge=? where mfg=? and bad_coder=?", "N", A1, "JF0101");
        exec("update check_table_01 set first_judge=? where mfg=? and bad_coder=?", "", A1, "JD0101");
        ListView lv = TestSupport.openItem(detail, "不良项示意图").getView().findViewById(R.id.lv_show);
        // shown flattens each parent group into its children's codes, so JF0101 under 機房環境's group
        // comes before JD0101 under 导轨's.
        TestSupport.waitFor("bad items", () -> shown(lv).equals(Arrays.asList("JF0101", "JD0101")));

        // A row view that showed 机房环境 (judged N), reused for 导轨 (not judged yet), shows Y.
        View reused = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
        // The view built for position 0 is passed as the convertView for position 1, so this
        // checks that first_judge is rewritten for the new row rather than keeping the N shown
        // before.
        assertEquals("导轨", ((TextView) reused.findViewById(R.id.tv_main)).getText().toString());
        assertEquals("Y", ((TextView) reused.findViewById(R.id.first_judge)).getText().toString());

        // JF0101 opened in the window, judged Y there, back: the list reloads without it.
        ProjectWindow window = openWindow(lv, 0, 0);
        // second_judge opens the choice popup, where position 0 is Y, which takes JF0101 out of
        // the bad list.
        window.findViewById(R.id.second_judge).performClick();
        choose(0);
        // Back finishes the window with RESULT_OK, which back asserts before handing the result
        // on.
        window.onBackPressed();
        back(window);
        TestSupport.waitFor("reloaded list", () -> shown(lv).equals(Arrays.asList("JD0101")));

        // The group judge: N is refused, Y goes to the listed rows.
        row(lv, 0).findViewById(R.id.first_judge).performClick();
        // Position 1 is N; the refusal is the toast waited for next, after which the same row's
        // first_judge popup is opened again.
        choose(1);
        TestSupport.waitForToast("子项中必须有一项为N");
        row(lv, 0).findViewById(R.id.first_judge).performClick();
        // Position 0 is Y; the check is on the database, where no row of the unit may keep
        // second_judge N.
        choose(0);
        TestSupport.waitFor("group judged Y", () -> count("select _id from check_table_01 where mfg=?"
                + " and second_judge=?", A1, "N") == 0);
    }

    @Test
    public void unsavedItemsListedUntilCompletedInTheWindow() {
        ListView lv = TestSupport.openItem(detail, "采集未保存").getView().findViewById(R.id.lv_show);
        // Only an adapter is waited for; the codes are then read once from that first load.
        TestSupport.waitFor("unsaved items", () -> lv.getAdapter() != null);
        // A measured item without data and an item whose photo is required are listed; an item
        // needing neither is not.
        List<String> codes = shown(lv);
        assertTrue(codes.containsAll(Arrays.asList("JF0101", "JF0102", "JF0202")));
        assertFalse(codes.contains("XC0101"));

        // JF0101 (the first row of 机房环境) gets its value in the window.
        ProjectWindow window = openWindow(lv, 0, 0);
        ((EditText) window.findViewById(R.id.et_data)).setText("250");
        // Setting et_data and going back stores the value, which the count below checks as data
        // 250 for JF0101.
        window.onBackPressed();
        back(window);
        // JF0101 leaves the list once it has data, while JF0102 stays.
        TestSupport.waitFor("reloaded list", () -> !shown(lv).contains("JF0101"));
        assertTrue(shown(lv).contains("JF0102"));
        assertEquals(1, count("select _id from check_table_01 where mfg=? and bad_coder=? and data=?",
                A1, "JF0101", "250"));
    }

    @Test
    public void badItemsExportedToAFileOrTheUserToldThereAreNone() throws Exception {
        // With no row judged N the item only toasts 没有不良项; File.list returns null when the export
        // folder does not exist, so both null and empty pass.
        TestSupport.openItem(detail, "不良项输出");
        TestSupport.waitForToast("没有不良项");
        String[] none = new File(YTConstants.FILE_EXPORT).list();
        assertTrue(none == null || none.length == 0);

        judgeN("JF0101", "JD0101");
        // JF0101 also gets two duty units and a remark, so its exported line carries the
        // comma-joined units in quotes.
        exec("update check_table_01 set duty_unit=?, remark=? where mfg=? and bad_coder=?",
                "11,16", "灯暗", A1, "JF0101");
        TestSupport.openItem(detail, "不良项输出");
        TestSupport.waitForToast("不良项已输出：");
        String toast = ShadowToast.getTextOfLatestToast().toString();
        // The toast ends with the file path after the full-width colon; indexOf finds that colon
        // and substring keeps the rest.
        File file = new File(toast.substring(toast.indexOf('：') + 1));
        // The file name starts with the export folder, the unit number and an underscore.
        assertTrue(file.getPath().startsWith(YTConstants.FILE_EXPORT + A1 + "_"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Three lines: the first comes before the items, then JF0101 and JD0101 in list order.
        assertEquals(3, lines.size());
        assertEquals("机房环境,JF0101,机房照明照度,,lx,N,\"11,16\",C,灯暗", lines.get(1));
        assertTrue(lines.get(2).startsWith("导轨,JD0101,导轨接头台阶,"));
    }

    /** Opens a child row of the list in ProjectWindow (as its tap does) and returns the window. */
    private ProjectWindow openWindow(ListView lv, int parent, int child) {
        ((ListView) row(lv, parent).findViewById(R.id.lv_child)).performItemClick(null, child, child);
        // peek leaves the intent queued, so back can still take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(detail).peekNextStartedActivityForResult();
        assertEquals(ProjectWindow.class.getName(), started.intent.getComponent().getClassName());
        ProjectWindow window = Robolectric.buildActivity(ProjectWindow.class, started.intent).setup().get();
        // The bundle's bad_code names the row; the wait ends once tv_code shows that code, meaning
        // the window has loaded the row.
        String code = started.intent.getBundleExtra("bundle").getString("bad_code");
        TestSupport.waitFor("row in the window", () -> code.equals(
                ((TextView) window.findViewById(R.id.tv_code)).getText().toString()));
        return window;
    }

    /** Hands the window's answer back to the screen that started it. */
    private void back(ProjectWindow window) {
        assertTrue(window.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());
        // Taking the queued intent here also clears it, so the next openWindow peeks at the intent
        // of the next click.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(window).getResultIntent());
    }

    /** The bad codes the list shows, in order. */
    private static List<String> shown(ListView lv) {
        List<String> codes = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        // A null adapter gives an empty list, so waitFor conditions can call this before the first
        // load.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each adapter item is a parent group, and its child entities carry the bad codes.
            for (ProjectChildEntity c : ((ProjectParentEntity) a.getItem(i)).getChildEntityList()) {
                codes.add(c.getBad_coder());
            }
        }
        return codes;
    }

    private static View row(ListView lv, int position) {
        // Idles the main looper 50 ms so the list has laid out its rows, then shifts the position
        // by the first visible one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static void choose(int position) {
        // The tests use position 0 for Y and 1 for N in this choice list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.lv_choice)).performItemClick(null, position, position);
    }

    /** The inspector judged these rows N on the position screens. */
    private void judgeN(String... codes) {
        for (String code : codes) {
            // Only second_judge is written; first_judge is left as it is.
            exec("update check_table_01 set second_judge=? where mfg=? and bad_coder=?", "N", A1, code);
        }
    }

    private void exec(String sql, String... args) {
        // The link is closed in finally even when execSQL throws.
        try {
            UpDbHelper.getDBHelper(detail).openLink().execSQL(sql, args);
        } finally {
            UpDbHelper.getDBHelper(detail).closeLink();
        }
    }

    private int count(String sql, String... args) {
        // The select is wrapped as a subquery, so any column list works, and count(*) gives the
        // number of rows it returns.
        return TestSupport.count(UpDbHelper.getDBHelper(detail).openLink(),
                "select count(*) from (" + sql + ")", args);
    }
}

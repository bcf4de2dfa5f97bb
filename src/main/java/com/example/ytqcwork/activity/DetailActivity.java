/*
 * Runs the inspection workspace for one unit. A background HandlerThread does the catalog, mark
 * and export jobs and reports to a main-thread handler, which shows or hides the progress dialog
 * and shows toasts. Worker codes are 1 (load the catalog and copy the unit's data), 2 (reread the
 * done marks) and 3 (export bad items); main codes are 61 (show progress with text), 62 (hide it)
 * and 90 (toast). Clicking a catalog item routes by its label to the signature dialog, the type
 * chooser, the export, or a fragment placed in fl_content. The marks are then reread so the green
 * ticks follow what the screens saved.
 */
package com.example.ytqcwork.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.ytqcwork.R;
import com.example.ytqcwork.data.CatalogData;
import com.example.ytqcwork.data.ElevatorData;
import com.example.ytqcwork.data.ExportData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.GroupCatalogEntity;
import com.example.ytqcwork.fragment.BadShowFragment;
import com.example.ytqcwork.fragment.BalanceFragment;
import com.example.ytqcwork.fragment.CollectFragment;
import com.example.ytqcwork.fragment.LastCheck13Fragment;
import com.example.ytqcwork.fragment.PCBFragment;
import com.example.ytqcwork.fragment.PartChange14Fragment;
import com.example.ytqcwork.fragment.PartCheckFragment;
import com.example.ytqcwork.fragment.ProjectFragment1;
import com.example.ytqcwork.fragment.QuestionFragment;
import com.example.ytqcwork.fragment.ReasonFragment;
import com.example.ytqcwork.fragment.RelateData11Fragment;
import com.example.ytqcwork.fragment.RemedyProject12Fragment;
import com.example.ytqcwork.fragment.ShaftStructFragment;
import com.example.ytqcwork.fragment.Sheet15Fragment;
import com.example.ytqcwork.fragment.SpecialFragment;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogWritePad;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inspection workspace of one elevator. Extra "bundle" carries mfg, pre_date, kind, el_type,
 * machine_type, key_no, qc_plan and user. On open it loads the check catalog
 * (CatalogData.getGroups), then copies the unit's data into the upload database
 * (ElevatorData.save). The catalog is on the left; the chosen item's screen replaces the one in
 * fl_content.
 */
public class DetailActivity extends LocaleActivity {
    private static final String TAG = "YT**DetailActivity";

    /**
     * The unit's keys from the intent. Each item screen gets its own copy in showItem, so what a
     * screen writes into its arguments does not reach this bundle.
     */
    private Bundle bundle;
    private ExpandableListView elv_catalog;
    private TextView tv_hint;
    /**
     * Null until the first catalog load has posted its adapter, and it stays null if that load
     * fails; every use checks for null.
     */
    private CatalogAdapter adapter;
    /**
     * The worker thread: started in initData and quit in onDestroy; childHandler delivers messages
     * to its looper one at a time, in the order they were sent.
     */
    private HandlerThread handlerThread;
    private Handler childHandler;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Activity已经关闭，不做后续操作
            if (isFinishing()) {
                return;
            }
            // The message text is read back through LogModel.getMsg, so senders put it in obj, for
            // example obtainMessage(90, "加载中").
            switch (msg.what) {
                case 61:
                    showProgressDialog(LogModel.getMsg(msg));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastModel.makeLong(DetailActivity.this, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_detail;
    }

    @Override
    protected void initView() {
        super.initView();
        elv_catalog = findViewById(R.id.elv_catalog);
        // Removes the default expand arrow; all groups are expanded after the load.
        elv_catalog.setGroupIndicator(null);
        tv_hint = findViewById(R.id.tv_hint);
    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getIntent().getBundleExtra("bundle");
        // Every query here is keyed on mfg, pre_date and kind from this bundle, so without it the
        // screen cannot work and is stopped at once.
        if (bundle == null) {
            throw new AssertionError();
        }
        TextView tv_unit = findViewById(R.id.tv_unit);
        // For example mfg "A1" and kind "K" show as "A1 K".
        tv_unit.setText(bundle.getString("mfg") + " " + bundle.getString("kind"));
        // The thread must exist before message 1 is queued; initView has already run, so
        // elv_catalog is bound when the loaded adapter is posted.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        elv_catalog.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Each child map carries its label under "name"; the same label is the check_item
                // key in the marks map and the routing key in showItem.
                String name = (String) adapter.getChild(groupPosition, childPosition).get("name");
                LogModel.i(TAG, "item:" + name);
                showItem(name);
                // Returning true tells the list the click is handled.
                return true;
            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("detail");
        handlerThread.start();
        // This callback runs on the worker thread, so the database work in the load methods never
        // blocks the UI.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    // Once the activity is finishing, queued jobs are dropped instead of touching
                    // its database and views.
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        loadCatalog();
                        break;
                    case 2:
                        loadMarks();
                        break;
                    case 3:
                        exportBadItems((Bundle) msg.obj);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Loads the catalog (seeded on first use), then copies the unit's data, which marks the items
     * without rows as done in the seeded catalog. A failed copy (e.g. "请先下载作番资料")
     * is shown, and the catalog still opens, so that 选择类别 can download the items again.
     */
    private void loadCatalog() {
        // The worker cannot show the dialog itself, so it asks the main handler.
        handler.sendMessage(handler.obtainMessage(61, "加载中"));
        try {
            // A failure here skips the copy and the mark read and goes to the outer catch, so no
            // adapter is built.
            final List<GroupCatalogEntity> groups = CatalogData.getGroups(this, bundle);
            try {
                // This copy has its own try, so that its failure only shows a toast and the
                // catalog still opens.
                ElevatorData.save(this, bundle);
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
            // The marks are read after the copy, so items it marked already show as done.
            final Map<String, String> marks = getMarks(this, bundle);
            // The adapter is built and attached on the main thread, because list views may only be
            // changed there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter = new CatalogAdapter(DetailActivity.this, groups, marks);
                    elv_catalog.setAdapter(adapter);
                    // Every group is opened, so all items are visible without tapping the group
                    // headers.
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        elv_catalog.expandGroup(i);
                    }
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Sent on success and failure alike; it follows the adapter post in the main queue, so
            // the dialog closes after the list is filled.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Reloads the done marks (up_check_item.is_check) into the catalog.
     */
    private void loadMarks() {
        try {
            final Map<String, String> marks = getMarks(this, bundle);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped while no catalog is shown, for example after a failed load.
                    if (adapter != null) {
                        adapter.setMarks(marks);
                    }
                }
            });
        } catch (Exception e) {
            // A failed reread is only logged; the list keeps its previous marks.
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * 不良项输出: the N-judged rows into a file under FILE_EXPORT; the toast tells its path.
     */
    private void exportBadItems(Bundle args) {
        try {
            // A null file means nothing was written, and the user gets "没有不良项" instead of a path.
            File file = ExportData.exportBadItems(this, args);
            handler.sendMessage(handler.obtainMessage(90, file == null ? "没有不良项" : "不良项已输出：" + file.getPath()));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Asks the worker to reload the done marks after delayMillis.
     */
    private void reloadMarks(long delayMillis) {
        // Guards any call made before initThread has created the worker.
        if (childHandler == null) {
            return;
        }
        // Each call queues its own message 2, so two calls give two independent reloads.
        childHandler.sendMessageDelayed(childHandler.obtainMessage(2), delayMillis);
    }

    /**
     * @return check_item → is_check of this unit's catalog rows
     */
    private static Map<String, String> getMarks(Context context, Bundle bundle) {
        // A later row with the same check_item replaces the earlier value; with no rows the map is
        // empty and no item shows as done.
        Map<String, String> marks = new HashMap<>();
        Cursor cursor = null;
        try {
            // openLink is paired with closeLink in the finally block, so the link is released even
            // when the query throws.
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            String sel = "select check_item, is_check from up_check_item where mfg=? and pre_date=? and kind=?";
            cursor = db.rawQuery(sel, new String[]{bundle.getString("mfg"),
                    bundle.getString("pre_date"), bundle.getString("kind")});
            // The column indexes are looked up once, outside the row loop.
            int index_check_item = cursor.getColumnIndex("check_item");
            int index_is_check = cursor.getColumnIndex("is_check");
            while (cursor.moveToNext()) {
                marks.put(cursor.getString(index_check_item), cursor.getString(index_is_check));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return marks;
    }

    /**
     * Opens the screen of one catalog item. Its arguments are a copy of the unit's bundle (the
     * screens write into their arguments) plus "title" (= up_check_item.check_item, the key the
     * screens mark as done) and "part" (= check_table_01.position of the position screens).
     */
    private void showItem(String name) {
        // new Bundle(bundle) makes a separate bundle with the same entries, so the screen's writes
        // stay in its own copy.
        Bundle args = new Bundle(bundle);
        args.putString("title", name);
        // "title" and "part" both hold the label; the position screens read "part", and the others
        // use "title" as the check_item they mark.
        args.putString("part", name);

        if (name.equals(getString(R.string.sign))) {
            // The signature pad gets the main handler and args; when it is dismissed the marks are
            // reread so a signed item shows its tick.
            DialogWritePad dialogWritePad = new DialogWritePad(this, handler, args);
            dialogWritePad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reloadMarks(0);
                }
            });
            dialogWritePad.show();
            return;
        }
        if (name.equals(getString(R.string.choose_type))) {
            // ChooseTypeWindow downloads the items for the new type and opens a new DetailActivity.
            Intent intent = new Intent(this, ChooseTypeWindow.class);
            // The chooser receives the unit's bundle itself, not args, and this screen finishes so
            // that only the new workspace remains.
            intent.putExtra("bundle", bundle);
            startActivity(intent);
            finish();
            return;
        }

        if (name.equals(getString(R.string.bad_item_export))) {
            // 不良项输出 has no screen: the worker writes the file and the toast tells its path.
            childHandler.sendMessage(childHandler.obtainMessage(3, args));
            return;
        }

        Fragment fragment = getFragment(name);
        if (fragment == null) {
            // A label with no screen gives a toast such as "X：暂未开放" and leaves the current screen
            // in place.
            handler.sendMessage(handler.obtainMessage(90, name + "：暂未开放"));
            return;
        }
        fragment.setArguments(args);
        // The hint is hidden for good once any item screen has been shown.
        tv_hint.setVisibility(View.GONE);
        // replace destroys the previous screen; its onPause saves.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, fragment)
                .commit();
        if (adapter != null) {
            // Highlights the open item; the previous highlight clears because only one name is
            // kept.
            adapter.setCurrent(name);
        }
        // The previous screen saves from onPause on its own worker thread, so the marks are read
        // now and once more a moment later.
        reloadMarks(0);
        // The first read catches what is saved already, and the read one second later catches a
        // save the previous screen makes on its worker thread.
        reloadMarks(1000);
    }

    /**
     * Catalog item (R.string label, as seeded by CatalogData) → its screen; null when it has none.
     */
    private Fragment getFragment(String name) {
        // Each label is compared with the string resource text, so a catalog name matches only if
        // it equals that text exactly.
        if (name.equals(getString(R.string.relate_data))) {
            return new RelateData11Fragment();
        } else if (name.equals(getString(R.string.remedy_project))) {
            return new RemedyProject12Fragment();
        } else if (name.equals(getString(R.string.last_check))) {
            return new LastCheck13Fragment();
        } else if (name.equals(getString(R.string.parts_replace))) {
            return new PartChange14Fragment();
        } else if (name.equals(getString(R.string.sheet_check))) {
            return new Sheet15Fragment();
        } else if (name.equals(getString(R.string.site_condition))) {
            return new PartCheckFragment();
        } else if (name.equals(getString(R.string.machine_room))
                || name.equals(getString(R.string.shaft))
                || name.equals(getString(R.string.pit))
                || name.equals(getString(R.string.car))
                || name.equals(getString(R.string.machine_room_up))
                || name.equals(getString(R.string.machine_room_dn))
                || name.equals(getString(R.string.exit))
                || name.equals(getString(R.string.field))
                || name.equals(getString(R.string.function_test))) {
            // These nine position labels share one screen; it tells them apart by the "part"
            // argument.
            return new ProjectFragment1();
        } else if (name.equals(getString(R.string.special_function))) {
            return new SpecialFragment();
        } else if (name.equals(getString(R.string.pcb_no))) {
            return new PCBFragment();
        } else if (name.equals(getString(R.string.shaft_struct))) {
            return new ShaftStructFragment();
        } else if (name.equals(getString(R.string.unqualified_reason))) {
            return new ReasonFragment();
        } else if (name.equals(getString(R.string.question_maintain))) {
            return new QuestionFragment();
        } else if (name.equals(getString(R.string.bad_item_show))) {
            return new BadShowFragment();
        } else if (name.equals(getString(R.string.collect_no_save))) {
            return new CollectFragment();
        } else if (name.equals(getString(R.string.balance_current))) {
            return new BalanceFragment();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a window such as ProjectServiceActivity: a screen may have marked its item.
        reloadMarks(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a dialog that may still be showing, so it is not left on a destroyed window.
        hideProgressDialog();
        if (handlerThread != null) {
            // quit discards the worker's pending messages, including the delayed mark reloads.
            handlerThread.quit();
        }
    }

    /**
     * The catalog: groups "目录一"/"目录二", children = check items. A done item (is_check "Y")
     * shows "✓" in green; the open item has a highlighted background.
     */
    private static class CatalogAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final List<GroupCatalogEntity> groups;
        /**
         * Replaced whole by setMarks, never changed in place; keys are check_item and values are
         * is_check.
         */
        private Map<String, String> marks;
        /**
         * Null until an item is opened; name.equals(null) is false, so nothing is highlighted at
         * first.
         */
        private String current;

        CatalogAdapter(Context context, List<GroupCatalogEntity> groups, Map<String, String> marks) {
            this.context = context;
            this.groups = groups;
            this.marks = marks;
        }

        void setMarks(Map<String, String> marks) {
            this.marks = marks;
            notifyDataSetChanged();
        }

        void setCurrent(String current) {
            this.current = current;
            notifyDataSetChanged();
        }

        private List<Map<String, Object>> getChildren(int groupPosition) {
            List<Map<String, Object>> children = groups.get(groupPosition).getChildren();
            // CatalogData leaves children unset for a group without rows.
            return children == null ? new ArrayList<Map<String, Object>>() : children;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getChildren(groupPosition).size();
        }

        @Override
        public GroupCatalogEntity getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Map<String, Object> getChild(int groupPosition, int childPosition) {
            return getChildren(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions; hasStableIds returns false, so the list does not rely on
            // them across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView, which newTextView always
            // creates.
            TextView textView = convertView instanceof TextView ? (TextView) convertView : newTextView();
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(Color.BLACK);
            // Group headers use the same bg01 background as the highlighted open item.
            textView.setBackgroundColor(context.getResources().getColor(R.color.bg01));
            textView.setText(getGroup(groupPosition).getTitle());
            return textView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            TextView textView = convertView instanceof TextView ? (TextView) convertView : newTextView();
            String name = (String) getChild(groupPosition, childPosition).get("name");
            // Only the exact value "Y" counts as done; a missing key or any other value shows the
            // item as open.
            boolean done = "Y".equals(marks.get(name));
            textView.setTypeface(null, Typeface.NORMAL);
            // The four leading spaces roughly line undone names up with the "✓ " prefix of done
            // ones.
            textView.setText(done ? "✓ " + name : "    " + name);
            textView.setTextColor(done ? Color.rgb(0x2E, 0x7D, 0x32) : Color.BLACK);
            if (name.equals(current)) {
                // The background is set in both branches because a recycled view may still carry
                // the highlight of another item.
                textView.setBackgroundColor(context.getResources().getColor(R.color.bg01));
            } else {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
            return textView;
        }

        private TextView newTextView() {
            TextView textView = new TextView(context);
            // 8 dp converted to pixels; at density 2.0 this is 16 px on every side.
            int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
            textView.setPadding(padding, padding, padding, padding);
            // setTextSize without a unit uses sp, so this follows the user's font scale.
            textView.setTextSize(15);
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps each item enabled, so its clicks reach the child click
            // listener.
            return true;
        }
    }
}

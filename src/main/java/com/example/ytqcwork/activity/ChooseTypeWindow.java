/*
 * Shows a dialog-style window that lists the distinct machine types stored in the local download
 * database as single-choice rows, and carries the chosen type on to the detail screen. initData
 * reads the incoming bundle, starts a background HandlerThread and sends it message 1, which loads
 * the types and hands a new adapter to the main thread. Row taps update selectPosition, which the
 * activity shares with the adapter, and update type. Confirm sends message 3, which writes the
 * type into the bundle, refreshes catalog, plan and item data, then opens DetailActivity.
 * Progress, errors and view updates are routed back through the main-thread handler.
 */
package com.example.ytqcwork.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.data.CatalogData;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.https.DownApi;
import com.example.ytqcwork.https.DownItem;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.ArrayList;
import java.util.List;

public class ChooseTypeWindow extends LocaleActivity implements View.OnClickListener {
    private static final String TAG = "YT**ChooseTypeWindow";

    private GridView lv_show;
    private Button bt_cancel, bt_confirm;
    /**
     * Main-thread handler: 61 shows the progress dialog, 62 hides it, and 90 shows a long toast
     * built from the message. Messages that arrive after the activity starts finishing are
     * dropped, so no dialog or toast appears on a closing window.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    ChooseTypeWindow.this.showProgressDialog("请稍后");
                    break;
                case 62:
                    ChooseTypeWindow.this.hideProgressDialog();
                    break;
                case 90:
                    ToastModel.makeLong(ChooseTypeWindow.this,
                            LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };
    private HandlerThread handlerThread;
    private Handler childHandler;
    private RadioButtonAdapter adapter;
    /**
     * -1 means no row is checked. The click listener writes this value and getView reads it, so
     * exactly one row, or none, shows as checked.
     */
    private int selectPosition = -1;
    private List<String> list = new ArrayList<>();
    /**
     * type starts as the bundle's machine_type, so confirming without tapping a row keeps the
     * incoming type, although no row is highlighted.
     */
    private String type,flag, mfg, kind, pre_date;

    private Bundle bundle;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_choose_type_window;
    }

    @Override
    protected void initView() {
        setWindow(0.75f);
        super.initView();
        lv_show = findViewById(R.id.lv_show);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_confirm = findViewById(R.id.bt_confirm);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("机型选择");

    }

    @Override
    protected void initEvent() {
        super.initEvent();
        bt_cancel.setOnClickListener(this);
        bt_confirm.setOnClickListener(this);
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored before notifyDataSetChanged so every visible row is
                // redrawn with the new checked state. The list is the same object the adapter was
                // built from, so position 2 gives the third type shown.
                selectPosition = position;
                adapter.notifyDataSetChanged();
                type = list.get(position);
                LogModel.i(TAG, "type" + ":" + type);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getIntent().getBundleExtra("bundle");
        // The window cannot run without the "bundle" extra; launching it without one stops here
        // with an AssertionError.
        if (this.bundle == null) {
            throw new AssertionError();
        }
        flag = bundle.getString("flag");
        mfg = this.bundle.getString("mfg");
        kind = this.bundle.getString("kind");
        pre_date = this.bundle.getString("pre_date");
        type = this.bundle.getString("machine_type");
        LogModel.i(TAG, "flag" + ":" + flag);
        // initThread must run first because it creates childHandler; sending message 1 before that
        // would fail on a null handler.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isFinishing()) {
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        // The query runs on the background thread, but setAdapter is posted to the
                        // main thread because views may only be touched there.
                        try {
                            getData();
                            adapter = new RadioButtonAdapter(ChooseTypeWindow.this, list);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    lv_show.setAdapter(adapter);
                                }
                            });
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    case 3:
                        // 61 is sent first so the progress dialog covers the database and network
                        // work.
                        try {
                            handler.sendMessage(handler.obtainMessage(61));
                            // The chosen type is written into the bundle before deleteItem,
                            // saveType and getMfgItem read it, and the same bundle is passed to
                            // DetailActivity.
                            bundle.putString("machine_type", type);
                            CatalogData.deleteItem(ChooseTypeWindow.this, bundle);
                            CheckPlanData.saveType(ChooseTypeWindow.this, bundle);
                            getMfgItem(bundle);
                            Intent intent = new Intent(ChooseTypeWindow.this, DetailActivity.class);
                            intent.putExtra("bundle", bundle);
                            startActivity(intent);
                            // This window finishes only after every step succeeds. If any step
                            // throws, the activity stays open and shows the error, and the finally
                            // block still hides the dialog.
                            finish();

                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper stops the background thread so it does not outlive the activity.
        // Messages still queued are discarded.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private void getData() {
        Cursor cursor = null;
        // A fresh list is built on each call. It is assigned before the adapter is created from it
        // in case 1.
        list = new ArrayList<>();
        try {
            SQLiteDatabase sql = DnDbHelper.getDBHelper(this).openLink();
            String sel = "select distinct machine_type from qc_type order by machine_type";
            cursor = sql.rawQuery(sel, new String[]{});
            // An empty qc_type table leaves the list empty, so the grid shows no rows.
            if (cursor.getCount() > 0) {
                int index_type = cursor.getColumnIndex("machine_type");
                while (cursor.moveToNext()) {
                    String type = cursor.getString(index_type);
                    LogModel.i(TAG, "type:" + type);
                    list.add(type);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnDbHelper.getDBHelper(this).closeLink();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                finish();
                break;
            case R.id.bt_confirm:
                // Confirm only queues message 3, keeping the saving and downloading off the main
                // thread.
                childHandler.sendMessage(childHandler.obtainMessage(3));
                break;
        }
    }

    /**
     * The single bundle is wrapped in a list because the DownItem calls take a list. Existing
     * items for it are deleted before a token is fetched and fresh items are downloaded, so a
     * token or network failure leaves the items deleted.
     */
    private void getMfgItem(Bundle mData) throws Exception {
        List<Bundle> mBundleList = new ArrayList<>();
        mBundleList.add(mData);
        DownItem.deleteItem(mContext, mBundleList);
        String token = DownApi.getToken(mContext);
        DownItem.getItem(mContext, token, mBundleList);
    }

    /**
     * Deletes the check_table rows in the upload database whose mfg, pre_date and kind match the
     * bundle. The link is closed in finally even if the delete throws.
     */
    private static void deleteTab(Context mContext, Bundle data) {
        String mfg = data.getString("mfg");
        final String pre_date = data.getString("pre_date");
        final String kind = data.getString("kind");
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String sql_up = "delete  from 'check_table'"
                    + "where mfg=?  and pre_date=? and kind=? ";
            sql.execSQL(sql_up, new String[]{mfg, pre_date, kind});
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK to the caller and finishes. The event is still passed to the
        // superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Declared as an inner (non-static) class so getView can read the activity's selectPosition
     * directly.
     */
    public class RadioButtonAdapter extends BaseAdapter {
        private static final String TAG = "YT**RadioButtonAdapter";
        private Context mContext;
        private List<String> entityList;
        private List<String> checkBoxIDList;

        public List<String> getCheckBoxIDList() {
            return checkBoxIDList;
        }

        public void setCheckBoxIDList(List<String> checkBoxIDList) {
            this.checkBoxIDList = checkBoxIDList;
        }

        RadioButtonAdapter(Context context, List<String> entityList) {
            this.entityList = entityList;
            this.mContext = context;
            checkBoxIDList = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return this.entityList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.entityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids of their own, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled: a holder is created and tagged only on first inflation, and
            // later calls reuse the tagged holder instead of calling findViewById again.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.list_item_radiobutton, null);
                holder = new ViewHolder();
                holder.rb = convertView.findViewById(R.id.rb);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String name = entityList.get(position);
            holder.tv_name.setText(name);
            // Both branches set the checked state because a recycled row keeps its old state;
            // without the else, a previously checked row could reappear checked at a new position.
            if (selectPosition == position) {
                holder.rb.setChecked(true);
            } else {
                holder.rb.setChecked(false);
            }
            return convertView;
        }

        public class ViewHolder {
            TextView tv_name;
            RadioButton rb;
        }
    }

}

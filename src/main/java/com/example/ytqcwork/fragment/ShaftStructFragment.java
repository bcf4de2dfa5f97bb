/*
 * Lets the user pick a value from the shaft_struct string array for each of shaft_left,
 * shaft_after and shaft_right, for one record keyed by mfg, pre_date and kind. initData reads the
 * key from the arguments, sets all three fields to entry 0 and calls selectData. The worker thread
 * in selectData copies any stored row into the fields and posts message 1, and the main-looper
 * handler then moves the spinners to match. Spinner callbacks keep the fields current, and confirm
 * writes them to jingdao_structure and marks the check item in up_check_item.
 */
package com.example.ytqcwork.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.example.ytqcwork.R;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

/**
 * 类描述： * 井道结构Fragment
 */
public class ShaftStructFragment extends LazyFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {


    private static final String TAG = "YT**ShaftStructFragment";
    private Spinner sp_left;
    private Spinner sp_after;
    private Spinner sp_right;
    private String title;
    private String mfg;
    private String pre_date;
    private String kind;
    private String shaft_left;
    private String shaft_after;
    private String shaft_right;
    /**
     * Runs on the main looper so toasts and spinner changes requested by the worker thread happen
     * on the UI thread. Message 90 shows its payload as a long toast, and message 1 applies the
     * loaded values. Messages that arrive after the activity is gone or finishing are dropped.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                //弹出Toas提示
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;

                //初始化数据
                case 1:
                    // A stored string that is null or not in the array maps to position 0.
                    sp_left.setSelection(getPosition(shaft_left));
                    sp_after.setSelection(getPosition(shaft_after));
                    sp_right.setSelection(getPosition(shaft_right));

                    break;

            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_shaft_struct;
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        Button bt_confirm = root.findViewById(R.id.bt_confirm);
        Button bt_cancel = root.findViewById(R.id.bt_cancel);

        bt_confirm.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);

        sp_left = root.findViewById(R.id.sp_left);
        sp_after = root.findViewById(R.id.sp_after);
        sp_right = root.findViewById(R.id.sp_right);

        sp_left.setOnItemSelectedListener(this);
        sp_after.setOnItemSelectedListener(this);
        sp_right.setOnItemSelectedListener(this);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    @Override
    protected void initData() {
        super.initData();

        Bundle bundle = getArguments();

        // Arguments are required, because mfg, pre_date and kind form the key for every query.
        if (bundle == null)
            throw new AssertionError();
        title = bundle.getString("title");
        if (title != null)
            setTitle(title);

        mfg = bundle.getString("mfg");
        pre_date = bundle.getString("pre_date");
        kind = bundle.getString("kind");

        // These defaults stay in place when no row exists; otherwise selectData overwrites them
        // later.
        shaft_left = getValue(0);
        shaft_after = getValue(0);
        shaft_right = getValue(0);
        selectData();
    }

    /**
     * Linear search that returns the first index whose entry equals str, or 0 when none does. For
     * example, if str equals entry 2 it returns 2. A missing value gives the same result as entry
     * 0, so the two cases cannot be told apart.
     */
    private int getPosition(String str) {
        String[] positions = getResources().getStringArray(R.array.shaft_struct);
        for (int i = 0; i < positions.length; i++) {
            if (positions[i].equals(str)) {
                return i;
            }
        }
        return 0;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LogModel.i(TAG, "position:" + position);
        // Routes the chosen index to the field of whichever spinner fired, identified by its view
        // id; selections made from the handler also arrive here.
        switch (parent.getId()) {
            case R.id.sp_left:
                shaft_left = getValue(position);
                break;
            case R.id.sp_after:
                shaft_after = getValue(position);
                break;
            case R.id.sp_right:
                shaft_right = getValue(position);
                break;
        }
    }

    /**
     * The position must be within the array. initData passes 0, so the array must not be empty.
     */
    private String getValue(int position) {
        String[] shaft_struct = getResources().getStringArray(R.array.shaft_struct);
        LogModel.i(TAG, "shaft_struct:" + shaft_struct[position]);
        return shaft_struct[position];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //保存
            case R.id.bt_confirm:
                // Both writes run synchronously on the UI thread. If saveData throws, setResult is
                // skipped and the exception text is shown instead of the success toast.
                try {
                    saveData();
                    setResult();
                    handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }


                break;
            case R.id.bt_cancel:
                // Drops the unsaved choices: the stored row (or entry 0) is shown again.
                initData();
                break;
        }
    }

    /**
     * 查询数据
     */
    private void selectData() {
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {

                    SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
                    String sel = "select * from" + "'" + "jingdao_structure" + "'"
                            + "where  mfg =? and pre_date=? and kind =?";
                    // Parameters bind in order to mfg, pre_date and kind.
                    cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});

                    // Only the first matching row is read; with no row the defaults from initData
                    // remain.
                    if (cursor.moveToFirst()) {
                        shaft_left = cursor.getString(cursor.getColumnIndex("shaft_left"));
                        shaft_after = cursor.getString(cursor.getColumnIndex("shaft_after"));
                        shaft_right = cursor.getString(cursor.getColumnIndex("shaft_right"));
                    }
                } catch (Exception e) {
                    // 查询失败：释放资源后提示错误，不刷新界面
                    Exception error = e;
                    try {
                        if (cursor != null)
                            cursor.close();
                        UpDbHelper.getDBHelper(mContext).closeLink();
                    } catch (Exception e1) {
                        error = e1;
                    }
                    LogModel.printLog(TAG, error);
                    handler.sendMessage(handler.obtainMessage(90, error.toString()));
                    return;
                }

                // The cursor and link are closed before message 1 is posted, so the handler sees
                // the fields already filled from the row.
                try {
                    if (cursor != null)
                        cursor.close();
                    UpDbHelper.getDBHelper(mContext).closeLink();
                    handler.sendMessage(handler.obtainMessage(1));
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }

            }
        }.start();
    }

    /**
     * 保存数据
     */
    private void saveData() {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(this.mContext).openLink();
            // Delete-then-insert replaces any earlier row for this key, so this path leaves
            // exactly one row per mfg, pre_date and kind.
            String del = "delete "
                    + "from" + "'" + "jingdao_structure" + "'"
                    + "where  mfg =? and pre_date=? and kind =?";
            sql.execSQL(del, new String[]{mfg, pre_date, kind});

            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("shaft_left", shaft_left);
            LogModel.i(TAG, "shaft_left:" + shaft_left);
            cv.put("shaft_after", shaft_after);
            cv.put("shaft_right", shaft_right);
            // A new or replaced row is marked "0" in upload_flag, and check_time is refreshed.
            cv.put("upload_flag", "0");
            cv.put("check_time", FormatModel.dataFormat(0));

            sql.insert("jingdao_structure", null, cv);
        } finally {


            // The link is closed even when the delete or insert throws; the exception still
            // reaches onClick and is shown as a toast.
            UpDbHelper.getDBHelper(this.mContext).closeLink();


        }
    }

    /**
     * Marks the check item whose name equals the fragment title as checked, with score 0 and
     * is_check "Y", for the same key. If title is null, check_item = NULL matches no row and
     * nothing is updated.
     */
    private void setResult() {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(this.mContext).openLink();
            String up = "update up_check_item  set score=? ,is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            sql.execSQL(up, new Object[]{0, "Y", mfg, pre_date, kind, title}
            );
        } finally {
            UpDbHelper.getDBHelper(this.mContext).closeLink();

        }
    }
}

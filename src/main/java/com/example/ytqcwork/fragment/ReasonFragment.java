/*
 * Lets the user tick any of three fixed reason labels for one record keyed by mfg, pre_date and
 * kind, all read from the fragment arguments. initData reads the stored reason string from the
 * unqualified_reason table and turns it into three tick states shown through CheckBoxAdapter.
 * Confirm joins the ticked entries with commas and replaces the stored row through saveData. It
 * then marks the check item named by title in up_check_item through setResult, and reports the
 * outcome as a toast through the main-thread handler. Each database step opens and closes the
 * UpDbHelper link itself.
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
import android.widget.Button;
import android.widget.ListView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.ArrayList;
import java.util.List;

public class ReasonFragment extends LazyFragment implements View.OnClickListener {
    private static final String TAG = "YT**ReasonFragment";

    /**
     * Copied from the arguments in initData. mfg, pre_date and kind form the key of every query
     * here, and title also names the check_item row that setResult updates.
     */
    private String title, mfg, pre_date, kind;
    /**
     * Starts as the first label. On confirm it is replaced by the comma-joined ticked entries, and
     * saveData stores whatever it holds.
     */
    private String reason;
    private ListView lv_show;
    private CheckBoxAdapter adapter;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_reason;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Button bt_confirm = view.findViewById(R.id.bt_confirm);
        Button bt_cancel = view.findViewById(R.id.bt_cancel);
        bt_confirm.setOnClickListener(this);
        bt_cancel.setOnClickListener(this);
        lv_show = view.findViewById(R.id.lv_show);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = getArguments();
        // Every value below comes from the arguments, so a fragment created without them stops
        // here.
        if (bundle == null) throw new AssertionError();
        title = bundle.getString("title");
        if (title != null) {
            setTitle(title);
        }
        mfg = bundle.getString("mfg");
        pre_date = bundle.getString("pre_date");
        kind = bundle.getString("kind");
        reason = "工事原因";
        // getList runs the query on the calling thread and has no catch, so a database error
        // leaves initData with that exception.
        List<CheckedEntity> list = getList();
        adapter = new CheckBoxAdapter(mContext, list);
        lv_show.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                try {
                    List<String> checkedIDList = adapter.getCheckBoxIDList();
                    // With no ticks nothing is written; only the toast below is sent.
                    if (checkedIDList.size() > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String id : checkedIDList) {
                            // Example: ticked entries A and B build "A,B,", and the substring then
                            // drops the final comma, giving "A,B". The size check guarantees there
                            // is a comma to drop.
                            builder.append(id).append(",");
                        }
                        String r = builder.toString();
                        reason = r.substring(0, r.length() - 1);
                        LogModel.i(TAG, "reason：" + reason);
                        // saveData runs first. If it throws, setResult is skipped and the
                        // exception text is toasted instead.
                        saveData();
                        setResult();
                    }
                    handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
                } catch (Exception e) {
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                break;
            case R.id.bt_cancel:
                // Drops the unsaved ticks: the stored reasons are shown again.
                initData();
                break;
        }
    }

    public List<CheckedEntity> getList() {
        Cursor cursor = null;
        String unqualified_reason = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String sel = "select * from'unqualified_reason'where " +
                    " mfg =? and pre_date=? and kind =?";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});
            // Only the first matching row is read. With no row the reason stays null.
            if (cursor.moveToNext()) {
                unqualified_reason = cursor.getString(cursor.getColumnIndex("unqualified_reason"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs even when the query throws, so the link is released on every path.
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
        LogModel.i(TAG, "unqualified_reason:" + unqualified_reason);
        List<CheckedEntity> entityList = new ArrayList<>();
        // Null or empty means nothing is stored yet, so all three labels start unticked.
        if (unqualified_reason == null || unqualified_reason.length() == 0) {
            entityList.add(new CheckedEntity("工事原因", false));
            entityList.add(new CheckedEntity("工厂原因", false));
            entityList.add(new CheckedEntity("业主原因", false));
        } else {
            // Each label is ticked when the stored string contains it, so the stored order does
            // not matter. For example, a value holding the first and third labels ticks exactly
            // those two.
            entityList.add(new CheckedEntity("工事原因", unqualified_reason.contains("工事原因")));
            entityList.add(new CheckedEntity("工厂原因", unqualified_reason.contains("工厂原因")));
            entityList.add(new CheckedEntity("业主原因", unqualified_reason.contains("业主原因")));
        }
        return entityList;
    }

    private void setResult() {
        // Always written as 0 together with is_check Y, whatever labels were ticked.
        int score = 0;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String up = "update up_check_item " +
                    " set score=? ,is_check=? where " +
                    " mfg =? and pre_date=? and kind =? and check_item=?";
            sql.execSQL(up, new Object[]{score, "Y", mfg, pre_date, kind, title});
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    private void saveData() {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            // Deleting before inserting replaces any earlier rows for this mfg, pre_date and kind
            // with a single new one.
            String del = "delete from'unqualified_reason'where " +
                    " mfg =? and pre_date=? and kind =?";
            sql.execSQL(del, new String[]{mfg, pre_date, kind});

            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            LogModel.i(TAG, "reason:" + reason);
            cv.put("unqualified_reason", reason);
            cv.put("upload_flag", "0");
            cv.put("check_time", FormatModel.dataFormat(0));
            sql.insert("unqualified_reason", null, cv);
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity is gone or finishing are dropped instead of
            // toasted.
            if (getActivity() == null || getActivity().isFinishing()) return;
            switch (msg.what) {
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

}

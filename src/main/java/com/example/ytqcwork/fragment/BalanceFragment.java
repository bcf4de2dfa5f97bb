/*
 * Screen for entering the up and down balance currents of one plan. initData reads mfg, pre_date,
 * kind and the title from the arguments, then loads any stored pair on a worker thread. The
 * confirm button saves the pair on the main thread. Saving replaces the pingheng_electricity row
 * for that key and then marks the matching up_check_item row, the one whose check_item equals the
 * title, as checked with score 0. Both database paths open and close the UpDbHelper link
 * themselves, and outcomes reach the user as toasts through the handler.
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
import android.widget.EditText;

import com.example.ytqcwork.R;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

/**
 * 平衡系数: the up and down currents of the balance check, one pingheng_electricity row per
 * mfg, pre_date and kind (bc_up, bc_dn), as UpLoadApi.getBalance sends it.
 */
public class BalanceFragment extends LazyFragment implements View.OnClickListener {

    private static final String TAG = "YT**BalanceFragment";
    private EditText bc_up;
    private EditText bc_dn;
    private String title;
    private String mfg;
    private String pre_date;
    private String kind;

    /**
     * Bound to the main looper so the worker thread can post view updates and toasts through it.
     * Messages are dropped once the activity is gone or finishing, so no toast is built for a
     * closed screen.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_balance;
    }

    @Override
    protected void initView(View root) {
        super.initView(root);
        bc_up = root.findViewById(R.id.bc_up);
        bc_dn = root.findViewById(R.id.bc_dn);
        root.findViewById(R.id.bt_confirm).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        Bundle bundle = getArguments();
        if (bundle == null) {
            // The arguments are required. Without them mfg, pre_date and kind would be null and
            // every query would match nothing, so a missing bundle fails at once.
            throw new AssertionError();
        }
        // The title also serves as the check_item key that setResult updates, so it must match the
        // up_check_item row's text exactly.
        title = bundle.getString("title");
        setTitle(title);
        mfg = bundle.getString("mfg");
        pre_date = bundle.getString("pre_date");
        kind = bundle.getString("kind");
        selectData();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_confirm) {
            try {
                // saveData runs first, so the item is marked checked only after the values are
                // stored. If saveData throws, setResult is skipped and the exception text is
                // toasted instead of the success message.
                saveData(bc_up.getText().toString(), bc_dn.getText().toString());
                setResult();
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    }

    /**
     * Shows the stored values, if any.
     */
    private void selectData() {
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
                    // Matches on all three key columns, so another plan of the same elevator never
                    // fills these fields.
                    String sel = "select bc_up, bc_dn from 'pingheng_electricity' where mfg=? and pre_date=? and kind=?";
                    cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});
                    // Only the first matching row is shown. When no row is stored, the fields keep
                    // their current contents, which are empty on first open.
                    if (cursor.moveToFirst()) {
                        final String up = cursor.getString(0);
                        final String dn = cursor.getString(1);
                        // Views may only change on the main thread, so the values are captured in
                        // finals and posted to the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bc_up.setText(up);
                                bc_dn.setText(dn);
                            }
                        });
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Closed in finally so the link is released even when the query throws.
                    UpDbHelper.getDBHelper(mContext).closeLink();
                }
            }
        }.start();
    }

    /**
     * Delete, then insert: one row per key, upload_flag "0" for the upload.
     */
    private void saveData(String up, String dn) {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            // Deleting first means repeated saves of the same mfg, pre_date and kind leave one row
            // rather than piling up copies.
            String del = "delete from 'pingheng_electricity' where mfg=? and pre_date=? and kind=?";
            sql.execSQL(del, new String[]{mfg, pre_date, kind});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            // Values are stored exactly as typed, empty strings included. No numeric check is made
            // on either current.
            cv.put("bc_up", up);
            cv.put("bc_dn", dn);
            cv.put("upload_flag", "0");
            // The check time is stamped on every save, so re-saving unchanged values still updates
            // it.
            cv.put("check_time", FormatModel.dataFormat(0));
            sql.insert("pingheng_electricity", null, cv);
            LogModel.i(TAG, "bc_up:" + up + ",bc_dn:" + dn);
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    private void setResult() {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String up = "update up_check_item set score=?, is_check=? where mfg=? and pre_date=? and kind=? and check_item=?";
            // Score 0 and is_check Y are written whatever values were entered. If the title
            // differs from every check_item, no row is updated and no error is raised.
            sql.execSQL(up, new Object[]{0, "Y", mfg, pre_date, kind, title});
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }
}

/*
 * Shows a fixed seven-entry questionnaire, loads any answers already stored in the local
 * discovery_content table for the mfg, kind and pre_date taken from the fragment arguments, and
 * writes them back. Database work runs on a private HandlerThread whose handler takes 11 to load
 * and 12 to save. The main-looper handler takes 61 and 62 to show and hide the wait dialog and 90
 * to toast an error. Loaded rows are matched to widgets by comparing their content text with the
 * points list. A save rewrites every row for the key and then marks the matching up_check_item row
 * as checked. initView must run before initData, because initData queues the load on the handler
 * that initThread creates.
 */
package com.example.ytqcwork.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.ArrayList;
import java.util.List;

public class QuestionFragment extends LazyFragment {


    private static final String TAG = "YT**QuestionFragment";
    /**
     * Fragment arguments, read in initData and handed to setResult after each save; besides mfg,
     * kind and pre_date they carry the title, which setResult uses as the check_item to update.
     */
    private Bundle bundle;
    private TextView tv_point;
    private TextView tv_point1;
    private TextView tv_point2;
    private TextView tv_point3;
    private TextView tv_point4;
    private TextView tv_point5;
    private TextView tv_point6;
    private EditText et_reason1;
    private EditText et_reason2;
    private EditText et_reason3;
    private EditText et_reason4;
    private EditText et_reason5;
    private EditText et_reason6;
    private Spinner bt_level1;
    private Spinner bt_level2;
    private Spinner bt_level3;
    private Spinner bt_level4;
    private Spinner bt_level5;
    /**
     * Created in initThread, which initView calls; the save button, initData and onPause all send
     * to it, so each needs initView to have run first.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    private EditText et_object;
    private EditText et_name;
    private EditText et_phone;
    private String mfg;
    private String kind;
    private String pre_date;
    /**
     * Main-looper handler for UI work the worker thread asks for: 61 shows the wait dialog, 62
     * hides it, and 90 shows a long toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops the message once the activity is gone or finishing, so no dialog or toast is
            // shown on a closing screen.
            if(getActivity()==null ||getActivity().isFinishing()){
                return;
            }
            switch (msg.what) {
                case 61:
                    // The text the save path attaches to 61 is not read; the dialog text comes
                    // from R.string.please_wait.
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90://错误
                    // Senders put e.toString() in the message object, and LogModel.getMsg turns
                    // the message into the toast text.
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_question;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tv_point = view.findViewById(R.id.tv_point);
        tv_point1 = view.findViewById(R.id.tv_point1);
        tv_point2 = view.findViewById(R.id.tv_point2);
        tv_point3 = view.findViewById(R.id.tv_point3);
        tv_point4 = view.findViewById(R.id.tv_point4);
        tv_point5 = view.findViewById(R.id.tv_point5);
        tv_point6 = view.findViewById(R.id.tv_point6);
        et_reason1 = view.findViewById(R.id.et_reason1);
        et_reason2 = view.findViewById(R.id.et_reason2);
        et_reason3 = view.findViewById(R.id.et_reason3);
        et_reason4 = view.findViewById(R.id.et_reason4);
        et_reason5 = view.findViewById(R.id.et_reason5);
        et_reason6 = view.findViewById(R.id.et_reason6);
        bt_level1 = view.findViewById(R.id.bt_level1);
        bt_level2 = view.findViewById(R.id.bt_level2);
        bt_level3 = view.findViewById(R.id.bt_level3);
        bt_level4 = view.findViewById(R.id.bt_level4);
        bt_level5 = view.findViewById(R.id.bt_level5);
        et_object = view.findViewById(R.id.et_object);
        et_name = view.findViewById(R.id.et_name);
        et_phone = view.findViewById(R.id.et_phone);
        ImageView iv_save = view.findViewById(R.id.iv_save);
        iv_save.setVisibility(View.VISIBLE);
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The click only queues message 12, so the save runs on the worker thread like
               // every other database call here.
               childHandler.sendMessage(childHandler.obtainMessage(12));
            }
        });
        // Creates childHandler here, before initData queues the first load.
        initThread();

    }

    /**
     * 初始化子线程
     */
    private void initThread() {
        // Started here and stopped in onDestroy with quit().
        handlerThread = new HandlerThread("question");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing only the save (12) that onPause queues still runs.
                if(getActivity()==null ||(getActivity().isFinishing() && msg.what != 12)){
                    LogModel.i(TAG,"001");
                    return false;
                }
                LogModel.i(TAG,"002");
                switch (msg.what) {
                    case 11://查询
                        selectData();
                        break;
                    case 12://保存数据
                        LogModel.i(TAG,"003");
                        handler.sendMessage(handler.obtainMessage(61, getString(R.string.please_wait)));
                        try {
                            saveData();
                            // A failure in saveData is thrown on, so setResult does not mark the
                            // item and this catch shows the error. Either way message 62 hides the
                            // dialog.
                            setResult(mContext,bundle);
                        } catch (Exception e) {
                            // Errors reach the user as toast 90; saveData has already logged them
                            // before rethrowing.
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

    //查询数据
    private void selectData() {
        // The dialog is shown first, and the finally block hides it, closes the cursor and
        // releases the link even when the query throws.
        Cursor cursor = null;
        try {
            handler.sendMessage(handler.obtainMessage(61));
            // Selects every stored answer row for the current key; with no rows the loop does
            // nothing and the widgets keep their current content.
            String sql = "select * from 'discovery_content' where mfg=?and kind=? and pre_date=? ";
            SQLiteDatabase db = UpDbHelper.getDBHelper(mContext).openLink();
            cursor = db.rawQuery(sql, new String[]{mfg, kind, pre_date});
            int index_level;
            int index_content;
            int index_reason;
            int index_unit;
            int index_name;
            int index_phone;
            index_level = cursor.getColumnIndex("level");
            index_content = cursor.getColumnIndex("content");
            index_reason = cursor.getColumnIndex("reason");
            index_unit = cursor.getColumnIndex("unit");
            index_name = cursor.getColumnIndex("name");
            index_phone = cursor.getColumnIndex("phone");
            while (cursor.moveToNext()) {
                // Values are copied out of the cursor here on the worker thread, so the posted
                // runnables use only these copies and never the cursor that finally closes.
                final String content = cursor.getString(index_content);
                final String level = cursor.getString(index_level);
                LogModel.i(TAG,"level:"+level);

                final String reason = cursor.getString(index_reason);
                final String unit = cursor.getString(index_unit);
                final String name = cursor.getString(index_name);
                final String phone = cursor.getString(index_phone);
                // Widget updates are posted to the main looper; 62 goes to the same handler after
                // the loop, so the fields are filled before the dialog is hidden.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rows map to widgets by exact content text, so changing a sentence in
                        // points stops earlier saved rows from loading. Only the point-1 row
                        // restores unit, name and phone, although saveData writes them on all six
                        // rows. Point 6 has no spinner, so only its reason is set.
                        if (content.equals(points.get(1))) {
                            bt_level1.setSelection(getPosition(level));
                            et_reason1.setText(reason);
                            et_object.setText(unit);
                            et_name.setText(name);
                            et_phone.setText(phone);
                        } else if (content.equals(points.get(2))) {
                            bt_level2.setSelection(getPosition(level));
                            et_reason2.setText(reason);
                        } else if (content.equals(points.get(3))) {
                            bt_level3.setSelection(getPosition(level));
                            et_reason3.setText(reason);
                        } else if (content.equals(points.get(4))) {
                            bt_level4.setSelection(getPosition(level));
                            et_reason4.setText(reason);
                        } else if (content.equals(points.get(5))) {
                            bt_level5.setSelection(getPosition(level));
                            et_reason5.setText(reason);
                        } else if (content.equals(points.get(6))) {
                            et_reason6.setText(reason);
                        }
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
            UpDbHelper.getDBHelper(mContext).closeLink();
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Turns a stored level string into a spinner position: "4" gives 1, "3" gives 2, "2" gives 3,
     * "1" gives 4, and any other string gives 0. saveData stores the spinner's item text, so a
     * saved "3" reloads at position 2 only if the spinner lists "3" there.
     */
    private int getPosition(String level) {
        switch (level) {
            case "4":
                return 1;
            case "3":
                return 2;
            case "2":
                return 3;
            case "1":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Question texts by index. Index 0 is the intro shown in tv_point. Indexes 1 to 5 are the
     * rated statements, paired with bt_level1 to bt_level5 and et_reason1 to et_reason5. Index 6
     * is the open question, paired with et_reason6. The texts also serve as the content key in
     * discovery_content.
     */
    private List<String> points = new ArrayList<>();
    @Override
    protected void initData() {
        super.initData();
        // Missing arguments stop here with AssertionError, because mfg, kind and pre_date are the
        // key of every query and save.
        bundle = getArguments();
        if (bundle == null) {
            throw new AssertionError();
        }
        String title = bundle.getString("title");
        mfg = bundle.getString("mfg");
        pre_date = bundle.getString("pre_date");
        kind = bundle.getString("kind");

        setTitle(title);

        // Order matters: selectData and saveData pair widgets with texts by indexes 1 to 6.
        points.add("我想开始请教您一些问题，如果用1分到5分来表示您对以下说法的「同意程度」，1表示非常不同意，2表示不同意，3表示普通，4表示同意，5表示非常同意，请问1分到5分：\n ☆答  【填答 1 或 2 ， 必须追问原因】 ☆");
        points.add( "维保人员的服装仪容干净整齐、服务态度亲切有礼。");
        points.add("维保人员会提前告知维护保养作业时间。");
        points.add("维保人员能按时对电梯进行维护保养。");
        points.add("维保人员在电梯发生故障时能有效修复解决。");
        points.add("您对维保人员的服务感到满意。");
        points.add("电梯近期有什么问题。（问询后进行针对性检查，不做统计）");

        tv_point.setText(points.get(0));
        tv_point1.setText(points.get(1));
        tv_point2.setText(points.get(2));
        tv_point3.setText(points.get(3));
        tv_point4.setText(points.get(4));
        tv_point5.setText(points.get(5));
        tv_point6.setText(points.get(6));
        // The load is queued last, after points is filled, since it matches rows against these
        // texts.
        childHandler.sendMessage(childHandler.obtainMessage(11));

    }

    /**
     * Replaces the stored answers for the current key. It deletes every discovery_content row for
     * mfg, kind and pre_date, then inserts one row for each of points 1 to 6. It is called from
     * the worker's message 12 branch.
     */
    private void saveData() throws Exception {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SQLiteDatabase db = UpDbHelper.getDBHelper(mContext).openLink();
            // Taken once, so all six rows carry the same check_time.
            String check_time = FormatModel.dataFormat(0);
            String sql = "delete from 'discovery_content' where mfg=?and kind=? and pre_date=? ";
            // Deleting first means repeated saves, such as one on every pause, replace the rows
            // instead of adding duplicates.
            db.execSQL(sql, new String[]{mfg, kind, pre_date});
            ContentValues cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_time", check_time);
            // Each rewritten row starts with upload_flag "0", including rows that had a different
            // flag before this save.
            cv.put("upload_flag", "0");
            cv.put("level", "" + bt_level1.getSelectedItem().toString());
            LogModel.i(TAG,"level:"+bt_level1.getSelectedItem().toString());
            cv.put("content", points.get(1));
            cv.put("reason", "" + et_reason1.getText().toString());
            cv.put("unit", "" +et_object.getText().toString());
            cv.put("name", "" +et_name.getText().toString());
            // unit, name and phone come from the shared fields and are copied into each of the six
            // rows.
            cv.put("phone", et_phone.getText().toString()+"");
            db.insert("discovery_content", null, cv);
            cv = new ContentValues();
            cv.put("mfg", mfg);
            cv.put("pre_date", pre_date);
            cv.put("kind", kind);
            cv.put("check_time", check_time);
            cv.put("upload_flag", "0");
            cv.put("level", "" + bt_level2.getSelectedItem().toString());
            cv.put("content", points.get(2));
            cv.put("reason", "" + et_reason2.getText().toString());
            cv.put("unit", "" +et_object.getText().toString());
            cv.put("name", "" +et_name.getText().toString());
            cv.put("phone", "" + et_phone.getText().toString());
            db.insert("discovery_content", null, cv);
            ContentValues cv1 = new ContentValues();
            cv1.put("mfg", mfg);
            cv1.put("pre_date", pre_date);
            cv1.put("kind", kind);
            cv1.put("check_time", check_time);
            cv1.put("upload_flag", "0");
            cv1.put("level", "" + bt_level3.getSelectedItem().toString());
            cv1.put("content", points.get(3));
            cv1.put("reason", "" + et_reason3.getText().toString());
            cv1.put("unit", "" +et_object.getText().toString());
            cv1.put("name", "" +et_name.getText().toString());
            cv1.put("phone", "" + et_phone.getText().toString());
            db.insert("discovery_content", null, cv1);
            cv1 = new ContentValues();
            cv1.put("mfg", mfg);
            cv1.put("pre_date", pre_date);
            cv1.put("kind", kind);
            cv1.put("check_time", check_time);
            cv1.put("upload_flag", "0");
            cv1.put("level", "" + bt_level4.getSelectedItem().toString());
            cv1.put("content", points.get(4));
            cv1.put("reason", "" + et_reason4.getText().toString());
            cv1.put("unit", "" +et_object.getText().toString());
            cv1.put("name", "" +et_name.getText().toString());
            cv1.put("phone", "" + et_phone.getText().toString());
            db.insert("discovery_content", null, cv1);
            cv1 = new ContentValues();
            cv1.put("mfg", mfg);
            cv1.put("pre_date", pre_date);
            cv1.put("kind", kind);
            cv1.put("check_time", check_time);
            cv1.put("upload_flag", "0");
            cv1.put("level", "" + bt_level5.getSelectedItem().toString());
            cv1.put("content", points.get(5));
            cv1.put("reason", "" + et_reason5.getText().toString());
            cv1.put("unit", "" +et_object.getText().toString());
            cv1.put("name", "" +et_name.getText().toString());
            cv1.put("phone", "" + et_phone.getText().toString());
            db.insert("discovery_content", null, cv1);
            cv1 = new ContentValues();
            cv1.put("mfg", mfg);
            cv1.put("pre_date", pre_date);
            cv1.put("kind", kind);
            cv1.put("check_time", check_time);
            cv1.put("upload_flag", "0");
            // Point 6 has no spinner, so its level is stored empty.
            cv1.put("level", "");
            cv1.put("content", points.get(6));
            cv1.put("reason", "" + et_reason6.getText().toString());
            cv1.put("unit", "" +et_object.getText().toString());
            cv1.put("name", "" +et_name.getText().toString());
            cv1.put("phone", "" + et_phone.getText().toString());
            db.insert("discovery_content", null, cv1);
            Thread.sleep(100);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            // Rethrown after logging, so the message 12 branch skips setResult and toasts the
            // error.
            throw e;
        } finally {
            // Releases the link and hides the dialog whether or not the inserts succeeded.
            UpDbHelper.getDBHelper(mContext).closeLink();
            handler.sendMessage(handler.obtainMessage(62));
        }
    }
    /**
     * Answers are saved each time the page pauses, also when the activity is finishing.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogModel.i(TAG,"onPause");
        // A pause right after a button save queues a second save; the delete-then-insert in
        // saveData leaves the same six rows either way.
        childHandler.sendMessage(childHandler.obtainMessage(12));
    }

    /**
     * Marks as checked (is_check 'Y') the up_check_item row whose check_item equals the bundle's
     * title, for the same mfg, pre_date and kind. Exceptions from the update pass to the caller,
     * and finally still releases the link.
     */
    public static void setResult(Context context, Bundle bundle) {
        String mfg=bundle.getString("mfg");
        String pre_date=bundle.getString("pre_date");
        String kind=bundle.getString("kind");
        String check_item=bundle.getString("title");
        try {
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            String sql="update up_check_item  set is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            db.execSQL(sql, new Object[]{"Y",mfg,pre_date,kind,check_item});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // quit() stops the looper and drops messages not yet handled, so a save queued by onPause
        // runs only if the worker reaches it before this call.
        handlerThread.quit();
    }
}

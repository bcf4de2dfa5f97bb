/*
 * Shows the main inspection items for one part, grouped from the rows of check_table_01 that match
 * the mfg, pre_date, kind and part values in the fragment's bundle. A single worker HandlerThread
 * runs the database work as message codes: 1 loads the list, 2 reloads it after the detail screen
 * returns, and 11 saves. A main-thread handler shows or hides progress dialogs and shows toasts
 * for the worker. Tapping an item stores it and its position in the shared mBundle and opens
 * ProjectServiceActivity through launcher. Saves run on pause and from the save icon, but are
 * skipped while isMid marks the detail screen as open.
 */
package com.example.ytqcwork.fragment;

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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.example.ytqcwork.R;
import com.example.ytqcwork.activity.AddProjectActivity;
import com.example.ytqcwork.activity.ProjectServiceActivity;
import com.example.ytqcwork.adapter.ProjectParentAdapter1;
import com.example.ytqcwork.data.ProjectData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogProgress;

import java.util.ArrayList;
import java.util.List;

public class ProjectFragment1 extends LazyFragment {
    private static final String TAG = "YT**ProjectFragment1";
    private Bundle mBundle;
    private ListView lv_show;
    private List<ProjectParentEntity> listMain;
    private ProjectParentAdapter1 adapter;
    /**
     * Set only by the save icon. Once set, every later save, including those queued by onPause,
     * ends with the save_ok toast, because the shown code never clears it.
     */
    private volatile boolean isHint;
    private HandlerThread handlerThread;
    private Handler childHandler;
    /**
     * Runs on the main looper so the worker thread can drive UI. 61/62 show and hide the base
     * class progress dialog, 63/64 a local DialogProgress, and 90 shows a toast of the message
     * text. Messages are dropped once the activity is gone or finishing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if ( getActivity()==null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 63:
                    dialog = new DialogProgress.Builder(mContext).setMessage(getString(R.string.please_wait)).create();
                    dialog.show();
                    break;
                case 64:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 61:
                    showProgressDialog(getString(R.string.please_wait));
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
                default:
                    break;
            }
        }
    };
    private AlertDialog dialog;
    /**
     * True from an item tap until a RESULT_OK comes back, so the save that onPause queues when the
     * detail activity covers this screen is skipped.
     */
    private boolean isMid = false;
    /**
     * Registered as a field initializer because the Activity Result API needs launchers registered
     * before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        isMid=false;
                        LogModel.i(TAG, "launcher");
                        assert result.getData() != null;
                        // The bundle sent back by the detail activity replaces the shared one, so
                        // later loads, saves and notifyView's read of result_position use the
                        // returned values.
                        mBundle=result.getData().getBundleExtra("bundle");
                        if (mBundle != null) {
                            int position = mBundle.getInt("result_position", 0);
                            LogModel.i(TAG, "position:" + position);
                        }
                        // Reloads on the worker thread through notifyView, which also restores the
                        // scroll position.
                        childHandler.sendMessage(childHandler.obtainMessage(2));
                    }
                }
            });
    @Override
    protected int getContentViewId() {
        return R.layout.fragment_project;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        lv_show = view.findViewById(R.id.lv_show);
        ImageView iv_save = view.findViewById(R.id.iv_save);
        iv_save.setVisibility(View.VISIBLE);
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this save as user-requested so disposeSave shows the save_ok toast.
                isHint=true;
                childHandler.sendMessage(childHandler.obtainMessage(11));
            }
        });
        Button bt_add1 = view.findViewById(R.id.bt_add1);
        bt_add1.setVisibility(View.VISIBLE);
        bt_add1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddProjectActivity.class);
                // Passes the current query keys on. The activity is started without a result, so
                // this code does not reload the list when it returns.
                intent.putExtra("bundle",mBundle);
                startActivity(intent);
            }
        });
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogModel.i(TAG,"position:"+position);
                // Set before the try, so it stays true even when the tap fails and nothing is
                // launched.
                isMid=true;
                try {
                    // The tapped position indexes listMain directly, since the adapter is built
                    // from that same list. Any exception, such as a null mBundle, is only logged.
                    ProjectParentEntity projectEntity = listMain.get(position);
                    Intent intent = new Intent(mContext, ProjectServiceActivity.class);
                    // Writes into the shared bundle, so projectEntity, result_position and
                    // main_item remain there for later loads and saves.
                    mBundle.putSerializable("projectEntity", projectEntity);
                    String main_item = projectEntity.getMain_item();
                    mBundle.putInt("result_position",position);
                    mBundle.putString("main_item", main_item);
                    LogModel.i(TAG, "bundle:" + mBundle.toString());
                    intent.putExtras(mBundle);
                    launcher.launch(intent);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // getArguments returns the arguments Bundle itself, so later puts into mBundle also change
        // the fragment's arguments.
        mBundle = getArguments();
        assert mBundle != null;
        LogModel.i(TAG, "bundle:" + mBundle.toString());
        String title = mBundle.getString("title");
        setTitle(title);
        // Must run before any message is sent, because childHandler is created here and is also
        // used by the click listeners and onPause.
        initThread();
        //获取主项列表
        childHandler.sendMessage(childHandler.obtainMessage(1));

    }
    /**
     * One looper processes messages one at a time, so a load, a reload and a save never overlap.
     * They run in the order they were queued.
     */
    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing only the save (11) that onPause queues still runs.
                if ( getActivity()==null || (getActivity().isFinishing() && msg.what != 11)) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            getMainList();
                            break;
                        case 2: //刷新数据
                            notifyView();
                            break;
                        case 11://保存
                            LogModel.i(TAG, "isMid:" + isMid);
                            // While the detail screen is open, the pause-triggered save is
                            // skipped.
                            if(!isMid){
                                disposeSave();
                            }
                            break;

                        default:
                            break;

                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Sends 61 before calling ProjectData.judgeResult and sends 62 in finally, so the dialog is
     * hidden even when the save throws. Errors are logged and shown as a toast.
     */
    private void disposeSave() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            ProjectData.judgeResult(mContext, mBundle);
            if(isHint){
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
            }

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Builds the list and adapter on the worker thread. setAdapter must run on the UI thread, so
     * it is posted to lv_show 100 ms later. The list then opens at the top with selection 0.
     * listMain and adapter are fields, so the item click listener sees the new list.
     */
    private synchronized void getMainList()  {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            listMain = getListMain(mContext, mBundle);
            LogModel.i(TAG,"childEntityList1:"+listMain.size());
            adapter = new ProjectParentAdapter1(mContext, listMain);
            lv_show.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    lv_show.setSelection(0);
                }
            },100);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @Override
    public void onPause() {
        // Queues a save on every pause. It runs on the worker after onPause returns and reads
        // mBundle as it is at that time.
        childHandler.sendMessage(childHandler.obtainMessage(11));
        LogModel.i(TAG,"onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends it without handling queued messages, so a save still pending at
        // destroy time is dropped.
        handlerThread.quit();
    }

    /**
     * Works like getMainList, but restores the row the user last opened instead of jumping to the
     * top. The adapter is set through the main handler, and the selection follows 50 ms later.
     */
    private void notifyView() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            LogModel.i(TAG, "001");
            listMain = getListMain(mContext, mBundle);
            LogModel.i(TAG, "002");
            adapter = new ProjectParentAdapter1(mContext, listMain);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    //select之前，稍微等待一下
                    lv_show.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getInt returns 0 when result_position is absent, so the list then
                            // starts at the first row.
                            int position=mBundle.getInt("result_position");
                            LogModel.i(TAG,"position:"+position);
                            lv_show.setSelection(position);
                            // Makes the list rebind its visible rows against the new adapter data.
                            adapter.notifyDataSetInvalidated();
                        }
                    },50);
                }
            });
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }


    //获取主项数据
    private static List<ProjectParentEntity> getListMain(Context context, Bundle bundle) throws Exception {
        // "1" in need_photo1 or need_photo2 marks a required photo.
        final String flag = "1";
        // The bundle's "part" value is matched against the table's position column. A missing key
        // gives null, which is bound as an SQL argument.
        String part = bundle.getString("part");
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        LogModel.i(TAG, "bundle:" + bundle);
        Cursor cr_item = null;
        Cursor cr_bad = null;
        List<ProjectParentEntity> list = new ArrayList<>();
        try {
            // The link is always released by closeLink in the finally block, and any exception
            // then propagates to the caller, which shows it as a toast.
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            //获取不重复的主项信息
            String select_main = "select distinct main_item from 'check_table_01' where  mfg = ? and pre_date=? and kind=? and position = ?  order by order_main, order_sub";
            // Returns each main_item once, in the order_main/order_sub order, and that order
            // becomes the order of the parent entities.
            cr_item = sql.rawQuery(select_main, new String[]{mfg, pre_date, kind, part});
            LogModel.i(TAG, "cr_item:" + cr_item.getCount());
            String main_item;
            List<String> listMain = new ArrayList<>();
            if (cr_item.getCount() > 0) {
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()) {
                    main_item = cr_item.getString(index_main_item);
                    listMain.add(main_item);
                }
            }
            // Runs one child query per main item. A main item whose query returns no rows gets no
            // parent entity.
            for (int i = 0; i < listMain.size(); i++) {
                main_item = listMain.get(i);
                // close the previous item's cursor before querying the next one
                if (cr_bad != null) {
                    cr_bad.close();
                }
                String select_child = "select *  from 'check_table_01' where  mfg=? and pre_date=? and kind=? and position=?  and  main_item=?   order by order_main, order_sub";
                cr_bad = sql.rawQuery(select_child, new String[]{mfg, pre_date, kind, part, main_item});
                if (cr_bad.getCount() > 0) {
                    int index_bad_coder = cr_bad.getColumnIndex("bad_coder");
                    int index_bad_item = cr_bad.getColumnIndex("bad_item");
                    int index_data = cr_bad.getColumnIndex("data");
                    int index_data_unit = cr_bad.getColumnIndex("data_unit");
                    int index_second_judge = cr_bad.getColumnIndex("second_judge");
                    int index_duty_unit = cr_bad.getColumnIndex("duty_unit");
                    int index_duty_grade = cr_bad.getColumnIndex("duty_grade");
                    int index_remark = cr_bad.getColumnIndex("remark");
                    int index_photo1 = cr_bad.getColumnIndex("photo1");
                    int index_photo2 = cr_bad.getColumnIndex("photo2");
                    int index_main_item = cr_bad.getColumnIndex("main_item");
                    int index_first_judge = cr_bad.getColumnIndex("first_judge");
                    int index_need_photo1 = cr_bad.getColumnIndex("need_photo1");
                    int index_need_photo2 = cr_bad.getColumnIndex("need_photo2");

                    List<ProjectChildEntity> childEntityList = new ArrayList<>();
                    // The loop runs at least once because the count is positive. first_judge
                    // therefore ends as the value from the group's last row in sort order.
                    String first_judge = "";
                    boolean needPhoto = false;
                    while (cr_bad.moveToNext()) {
                        first_judge = cr_bad.getString(index_first_judge);
                        ProjectChildEntity childEntity = new ProjectChildEntity();
                        // Every child row gets color flag 1 here.
                        childEntity.setColor_flag(1);
                        String bad_coder = cr_bad.getString(index_bad_coder);
                        childEntity.setBad_coder(bad_coder);
                        String bad_item = cr_bad.getString(index_bad_item);
                        childEntity.setBad_item(bad_item);
                        String data = cr_bad.getString(index_data);
                        childEntity.setData(data);
                        String data_unit = cr_bad.getString(index_data_unit);
                        // String concatenation turns a null data_unit into the text "null" rather
                        // than null.
                        childEntity.setParam("" + data_unit);
                        String second_judge = cr_bad.getString(index_second_judge);
                        childEntity.setSecond_judge(second_judge);
                        String duty_unit = cr_bad.getString(index_duty_unit);
                        childEntity.setDuty_unit(duty_unit);
                        String duty_grade = cr_bad.getString(index_duty_grade);
                        childEntity.setDuty_grade(duty_grade);
                        String remark = cr_bad.getString(index_remark);
                        childEntity.setRemark(remark);
                        String photo1 = cr_bad.getString(index_photo1);
                        childEntity.setPhoto1(photo1);
                        String photo2 = cr_bad.getString(index_photo2);
                        childEntity.setPhoto2(photo2);
                        // Reset for each row so one row's result cannot carry over to the next.
                        needPhoto = false;
                        // A row with second_judge "X" never needs a photo. Otherwise need_photo1
                        // must be "1", and then either need_photo2 must be "1" or second_judge
                        // must be "N". For example, need_photo1 "1", need_photo2 "0" and
                        // second_judge "N" gives true, while second_judge "Y" with the same photo
                        // flags gives false.
                        if (!"X".equals(second_judge)) {
                            String need_photo1 = cr_bad.getString(index_need_photo1);
                            if (flag.equals(need_photo1)) {
                                String need_photo2 = cr_bad.getString(index_need_photo2);
                                if (flag.equals(need_photo2)) {
                                    needPhoto = true;
                                } else if ("N".equals(second_judge)) {
                                    needPhoto = true;
                                }
                            }
                        }
                        childEntity.setNeedPhoto(needPhoto);

                        childEntityList.add(childEntity);
                    }
                    ProjectParentEntity entity = new ProjectParentEntity();
                    entity.setMain_item(main_item);
                    entity.setFirst_judge(first_judge);
                    entity.setChildEntityList(childEntityList);
                    list.add(entity);

                }
            }

        } finally {
            if (cr_item != null) {
                cr_item.close();
            }
            if (cr_bad != null) {
                cr_bad.close();
            }
            // Closes the link after both cursors in the finally block, so it happens on success
            // and on failure alike.
            UpDbHelper.getDBHelper(context).closeLink();

        }
        return list;
    }


}

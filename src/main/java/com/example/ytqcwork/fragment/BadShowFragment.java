/*
 * Lists check rows whose second_judge is "N", grouped by main item, from check_table_01 and then
 * check_table_add, for the mfg, pre_date and kind in the fragment's arguments. Database and list
 * work runs on a HandlerThread. Message 11 loads the list, 21 saves a first judgement and 22
 * reloads after ProjectWindow returns. Results reach the screen as a new ProjectParentAdapter
 * posted to the main-looper handler, which also shows and hides the progress dialog and shows
 * errors as toasts. The arguments bundle mBundle is shared by UI callbacks and the worker; keys
 * are written into it before the message that reads them is sent.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.ytqcwork.R;
import com.example.ytqcwork.activity.ProjectWindow;
import com.example.ytqcwork.adapter.ProjectParentAdapter;
import com.example.ytqcwork.data.ProjectCheckData;
import com.example.ytqcwork.data.ProjectData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.ArrayList;
import java.util.List;

public class BadShowFragment extends LazyFragment {

    private static final String TAG = "YT**BadShowFragment";

    private ListView lv_show;

    /**
     * Bound to handlerThread's looper, so messages 11, 21 and 22 run one at a time off the main
     * thread and never overlap each other's database or list work.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * The arguments bundle, kept and mutated: it holds the query keys mfg, pre_date and kind plus
     * per-action keys such as position, judge, main_item and bad_code.
     */
    private Bundle mBundle;
    private ProjectParentAdapter adapter;
    /**
     * Parent rows currently shown; replaced on each load. applyFirstJudge indexes it by the
     * adapter's position, so it must stay the same list the current adapter was built from.
     */
    private List<ProjectParentEntity> listMain;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_project;
    }

    @Override
    protected void initView(View v) {
        super.initView(v);
        lv_show = v.findViewById(R.id.lv_show);
    }

    @Override
    protected void initData() {
        super.initData();
        mBundle = getArguments();
        // Precondition: the fragment must be created with arguments carrying title and the query
        // keys, otherwise it fails here at once.
        if (mBundle == null) {
            throw new AssertionError();
        }
        String title = mBundle.getString("title");
        setTitle(title);
        // Must run before the next line, because childHandler is null until initThread assigns it.
        initThread();

        childHandler.sendMessage(childHandler.obtainMessage(11));
    }

    private void initThread() {
        // Quit in onDestroy, which stops its looper.
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Once the activity is gone or finishing, the message is dropped without touching
                // the fragment.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }

                // An exception from any case is logged and sent to the main handler as 0x5A, so it
                // becomes a toast and the worker thread keeps running.
                try {
                    switch (msg.what) {
                        case 11:
                            getMainList();
                            break;

                        case 21:
                            applyFirstJudge();
                            break;

                        case 22:
                            // msg.obj is the bundle returned by ProjectWindow; it is used as the
                            // query source in place of mBundle.
                            reloadList((Bundle) msg.obj);

                            break;

                        default:

                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(0x5A, e.toString()));
                }
                // Returning false lets Handler call its own handleMessage, which this plain
                // Handler does not override, so nothing more happens.
                return false;
            }
        });
    }

    private void disposeSave() {
        handler.sendMessage(handler.obtainMessage(0x3D)); //正在加载 dialog
        try {
            ProjectData.judgeResult(mContext, mBundle);

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(0x5A, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(0x3E)); //加载结束 dialog
        }
    }

    /**
     * Created on the main looper, so every message it gets, whatever thread sends it, runs on the
     * UI thread: 0x5A toasts the text in msg.obj, 0x3D shows the wait dialog, 0x3E hides it.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Messages that arrive after the activity has finished are ignored, so no dialog or
            // toast is shown on a dead window.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 0x5A: //ERROR
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;

                case 0x3D: //正在加载 dialog
                    showProgressDialog("请等待");
                    break;

                case 0x3E: //加载结束 dialog
                    hideProgressDialog();
                    break;
            }
        }
    };

    /**
     * Runs on the worker for message 11. It queries with mBundle, builds the adapter there and
     * posts only the ListView calls to the main thread. The finally block sends 0x3E even when
     * getListMain throws, so the dialog opened by 0x3D is closed on failure too.
     */
    private synchronized void getMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(0x3D)); //正在加载 dialog

            listMain = getListMain(mContext, mBundle);

            LogModel.i(TAG, "listMain:" + listMain.size());

            adapter = new ProjectParentAdapter(mContext, listMain);
            // ListView calls must run on the main thread. disposeAdapter is needed for each new
            // adapter, because the click callback belongs to the adapter instance. The list then
            // scrolls back to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                    lv_show.setSelection(0);
                }
            });

            handler.sendMessage(handler.obtainMessage(0x3E)); //加载结束 dialog
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(0x5A, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(0x3E)); //加载结束 dialog
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the worker looper. Messages still queued or sent afterwards are not handled.
        handlerThread.quit();
    }

    /**
     * 适配器
     *
     * @param adapter 适配器类
     */
    private void disposeAdapter(final ProjectParentAdapter adapter) {
        LogModel.i(TAG, "0002");
        // Attached to each new adapter after setAdapter. Every load, reload and judgement builds a
        // fresh adapter, so it is re-run each time.
        adapter.setOnClickCallBack(new ProjectParentAdapter.OnClickCallBack() {
            @Override
            public void onClick(final View view_id, View view, Bundle bundle) {

                // Index of the tapped parent group in listMain, supplied by the adapter.
                final int position = bundle.getInt("position");

                LogModel.i(TAG, "position:" + position);

                switch (view_id.getId()) {
                    case R.id.first_judge: //一级判定

                        LogModel.i(TAG, "first_judge:" + position);

                        // The popup is anchored to the tapped button. The chosen value is read
                        // back from the button's text when the popup closes.
                        PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view_id);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                                String judge = ((Button) view_id).getText().toString();
                                LogModel.i(TAG, "judge:" + judge);

                                // Choosing "N" only shows an error toast; nothing is written and
                                // no worker message is sent.
                                if ("N".equals(judge)) {
                                    handler.sendMessage(handler.obtainMessage(0x5A, "子项中必须有一项为N"));
                                } else {
                                    // position and judge are passed to the worker through the
                                    // shared mBundle. Both must be written before message 21 is
                                    // sent, because applyFirstJudge reads them from there.
                                    mBundle.putInt("position", position);
                                    mBundle.putString("judge", judge);
                                    childHandler.sendMessage(childHandler.obtainMessage(21));
                                }
                            }
                        });

                        break;

                    case R.id.lv_child: //子项项

                        // A tap on a child row copies bad_code and position into mBundle and
                        // passes the whole bundle to ProjectWindow. Request code 0x22 is what
                        // onActivityResult matches.
                        String bad_code = bundle.getString("bad_code");

                        mBundle.putString("bad_code", bad_code);
                        mBundle.putInt("position", position);
                        Intent intent = new Intent(mContext, ProjectWindow.class);
                        intent.putExtra("bundle", mBundle);
                        startActivityForResult(intent, 0x22);

                        break;
                }
            }
        });
    }

    /**
     * Same flow as getMainList, but it queries with the bundle returned from ProjectWindow and,
     * once the new adapter is set, scrolls to that bundle's position instead of the top.
     */
    private void reloadList(final Bundle bundle) {

        try {
            handler.sendMessage(handler.obtainMessage(0x3D)); //正在加载 dialog

            listMain = getListMain(mContext, bundle);

            LogModel.i(TAG, "childEntityList1:" + listMain.size());

            adapter = new ProjectParentAdapter(mContext, listMain);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);

                    // Scrolling and invalidation run 100 ms after setAdapter, on the ListView's
                    // own queue.
                    lv_show.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            int position = bundle.getInt("position");
                            LogModel.i(TAG, "position:" + position);

                            lv_show.setSelection(position);
                            adapter.notifyDataSetInvalidated();
                        }
                    }, 100);
                }
            });

            handler.sendMessage(handler.obtainMessage(0x3E)); //加载结束 dialog
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(0x5A, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(0x3E)); //加载结束 dialog
        }
    }

    /**
     * Runs on the worker for message 21, after the popup has written position and judge into
     * mBundle. If position is outside listMain, get throws; the handler callback catches it and
     * shows it as a toast.
     */
    private void applyFirstJudge() throws Exception {

        final int position = mBundle.getInt("position");
        String judge = mBundle.getString("judge");

        ProjectParentEntity entity = listMain.get(position);
        String main_item = entity.getMain_item();
        LogModel.i(TAG, "main_item:" + main_item);

        // The write in ProjectCheckData.upJudge (check_table_01, the listed table) reads main_item
        // from mBundle, so it is stored before the call.
        mBundle.putString("main_item", main_item);
        // The stored judgement is then mirrored in memory, so the screen matches without
        // re-querying. For a group with 3 children, all 3 get second_judge set to the chosen value
        // and the parent's first_judge is set to it as well.
        ProjectCheckData.upJudge(mContext, mBundle);

        List<ProjectChildEntity> childEntityList = entity.getChildEntityList();
        int size = childEntityList.size();
        LogModel.i(TAG, "size:" + size);

        ProjectChildEntity childEntity;
        for (int i = 0; i < size; i++) {
            childEntity = childEntityList.get(i);
            childEntity.setSecond_judge(judge);
            // set puts the same object back at the same index; the change is already made through
            // the setter above.
            childEntityList.set(i, childEntity);
        }
        entity.setFirst_judge(judge);
        entity.setChildEntityList(childEntityList);
        listMain.set(position, entity);
        LogModel.i(TAG, "list.size:" + childEntityList.size());

        // A new adapter is built from the updated listMain rather than notifying the old one, so
        // disposeAdapter has to attach the click callback again.
        adapter = new ProjectParentAdapter(mContext, listMain);
        handler.post(new Runnable() {
            @Override
            public void run() {
                lv_show.setAdapter(adapter);
                disposeAdapter(adapter);

                lv_show.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv_show.setSelection(position);
                        adapter.notifyDataSetInvalidated();
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from ProjectWindow triggers a reload; a cancelled window leaves the
        // list as it is.
        if (requestCode == 0x22 && resultCode == Activity.RESULT_OK) {
            LogModel.i(TAG, "0x22");
            if (data == null) {
                throw new AssertionError();
            }
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle == null) {
                throw new AssertionError();
            }
            // The returned bundle goes to the worker as msg.obj, where case 22 passes it to
            // reloadList.
            childHandler.sendMessage(childHandler.obtainMessage(22, bundle));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 读取子项
     *
     * @param context 上下文
     * @param bundle  查询参数
     * @return 父项对象
     */
    private List<ProjectParentEntity> getListMain(Context context, Bundle bundle) {

        // The three query keys are read from whichever bundle is passed: mBundle on first load,
        // ProjectWindow's bundle on reload.
        String mfg = bundle.getString("mfg");  //供应商
        String pre_date = bundle.getString("pre_date");  //影响日期
        String kind = bundle.getString("kind"); //检查大类别

        ProjectChildEntity childEntity;
        List<ProjectParentEntity> list = new ArrayList<>();
        // All four cursors are declared outside the try so the finally block can close whichever
        // were opened, even if a query throws midway.
        Cursor cr = null, crAdd = null, crItem = null, crItemAdd = null;

        try {
            // The connection opened here is closed by closeLink in the finally block, on both
            // success and failure.
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();

            String select_main;
            // First pass over check_table_01: distinct main items having at least one "N" row,
            // ordered by order_main and order_sub. This order becomes the group order on screen.
            select_main = "select distinct main_item from 'check_table_01'where  mfg = ? and pre_date=? and kind=? and second_judge = ?  order by order_main, order_sub";
            crItem = sql.rawQuery(select_main, new String[]{mfg, pre_date, kind, "N"});
            LogModel.i(TAG, "crItem:" + crItem.getCount());
            List<String> listMain = new ArrayList<>();
            // With no matching rows, the main-item list stays empty and the loop below does
            // nothing.
            if (crItem.getCount() > 0) {
                int index_main_item = crItem.getColumnIndex("main_item");
                while (crItem.moveToNext()) {
                    String main_item = crItem.getString(index_main_item);
                    listMain.add(main_item);
                }
            }

            for (int i = 0; i < listMain.size(); i++) {
                String main_item = listMain.get(i);

                String select_child;
                select_child = "select *  from 'check_table_01'where  mfg = ? and pre_date=? and kind=? and second_judge = ?  and  main_item = ?   order by bad_coder";
                // The previous main item's cursor is closed before the next one is opened.
                if (cr != null) {
                    cr.close();
                }
                // Fetches only the current main item's "N" rows, sorted by bad_coder; each row
                // becomes one child.
                cr = sql.rawQuery(select_child, new String[]{mfg, pre_date, kind, "N", main_item});

                // A main item whose rows return nothing adds no parent, so the result can hold
                // fewer groups than main items found.
                if (cr.getCount() > 0) {
                    int index_bad_coder = cr.getColumnIndex("bad_coder");
                    int index_bad_item = cr.getColumnIndex("bad_item");
                    int index_data = cr.getColumnIndex("data");
                    int index_data_unit = cr.getColumnIndex("data_unit");
                    int index_second_judge = cr.getColumnIndex("second_judge");
                    int index_duty_unit = cr.getColumnIndex("duty_unit");
                    int index_duty_grade = cr.getColumnIndex("duty_grade");
                    int index_remark = cr.getColumnIndex("remark");
                    int index_photo1 = cr.getColumnIndex("photo1");
                    int index_photo2 = cr.getColumnIndex("photo2");
                    int index_main_item = cr.getColumnIndex("main_item");
                    int index_first_judge = cr.getColumnIndex("first_judge");
                    String first_judge = "";
                    List<ProjectChildEntity> childEntityList = new ArrayList<>();
                    while (cr.moveToNext()) {

                        // Overwritten on every row, so the parent's first_judge ends up as the
                        // value from the last row in bad_coder order.
                        first_judge = cr.getString(index_first_judge);

                        childEntity = new ProjectChildEntity();
                        // Every child built here gets color flag 1.
                        childEntity.setColor_flag(1);
                        childEntity.setBad_coder(cr.getString(index_bad_coder));
                        childEntity.setBad_item(cr.getString(index_bad_item));
                        childEntity.setData(cr.getString(index_data));

                        String data_unit = cr.getString(index_data_unit);
                        // String concatenation turns a null data_unit into the text "null"; for
                        // example, a null column gives param "null", not null.
                        childEntity.setParam("" + data_unit);
                        LogModel.i(TAG, "data_unit:" + data_unit);

                        childEntity.setSecond_judge(cr.getString(index_second_judge));
                        childEntity.setDuty_unit(cr.getString(index_duty_unit));
                        childEntity.setDuty_grade(cr.getString(index_duty_grade));
                        childEntity.setRemark(cr.getString(index_remark));
                        childEntity.setPhoto1(cr.getString(index_photo1));
                        childEntity.setPhoto2(cr.getString(index_photo2));
                        childEntityList.add(childEntity);
                    }

                    ProjectParentEntity entity = new ProjectParentEntity();
                    entity.setMain_item(main_item);
                    entity.setFirst_judge(first_judge);
                    entity.setChildEntityList(childEntityList);
                    list.add(entity);
                }
            }


            String select_add;
            // Second pass over check_table_add, ordered by main_item. Its groups are appended
            // after all check_table_01 groups, so a main item found in both tables appears as two
            // separate parents.
            select_add = "select distinct main_item from 'check_table_add'where  mfg =? and pre_date =? and kind =? and second_judge =?  order by main_item";
            crItemAdd = sql.rawQuery(select_add, new String[]{mfg, pre_date, kind, "N"});
            LogModel.i(TAG, "crItem:" + crItemAdd.getCount());
            // This local list shadows the listMain field; it is reset so the second pass starts
            // with no main items from the first table.
            listMain = new ArrayList<>();
            if (crItemAdd.getCount() > 0) {
                int index_main_item = crItemAdd.getColumnIndex("main_item");
                while (crItemAdd.moveToNext()) {
                    String main_item = crItemAdd.getString(index_main_item);
                    listMain.add(main_item);
                }
            }

            for (int i = 0; i < listMain.size(); i++) {
                String main_item = listMain.get(i);

                String select_child;
                select_child = "select *  from 'check_table_add'where  mfg =? and pre_date =? and kind =? and second_judge =? and main_item =? order by bad_coder";
                // As in the first pass, the previous item's cursor is closed before the next query
                // reuses the variable.
                if (crAdd != null) {
                    crAdd.close();
                }
                crAdd = sql.rawQuery(select_child, new String[]{mfg, pre_date, kind, "N", main_item});

                if (crAdd.getCount() > 0) {
                    int index_bad_coder = crAdd.getColumnIndex("bad_coder");
                    int index_bad_item = crAdd.getColumnIndex("bad_item");
                    int index_data = crAdd.getColumnIndex("data");
                    int index_data_unit = crAdd.getColumnIndex("data_unit");
                    int index_second_judge = crAdd.getColumnIndex("second_judge");
                    int index_duty_unit = crAdd.getColumnIndex("duty_unit");
                    int index_duty_grade = crAdd.getColumnIndex("duty_grade");
                    int index_remark = crAdd.getColumnIndex("remark");
                    int index_photo1 = crAdd.getColumnIndex("photo1");

                    int index_photo2 = crAdd.getColumnIndex("photo2");
                    int index_main_item = crAdd.getColumnIndex("main_item");
                    int index_first_judge = crAdd.getColumnIndex("first_judge");
                    String first_judge = "";
                    List<ProjectChildEntity> childEntityList = new ArrayList<>();
                    while (crAdd.moveToNext()) {

                        first_judge = crAdd.getString(index_first_judge);

                        childEntity = new ProjectChildEntity();
                        childEntity.setColor_flag(1);
                        childEntity.setBad_coder(crAdd.getString(index_bad_coder));
                        childEntity.setBad_item(crAdd.getString(index_bad_item));
                        childEntity.setData(crAdd.getString(index_data));

                        String data_unit = crAdd.getString(index_data_unit);
                        childEntity.setParam("" + data_unit);
                        LogModel.i(TAG, "data_unit:" + data_unit);

                        childEntity.setSecond_judge(crAdd.getString(index_second_judge));
                        childEntity.setDuty_unit(crAdd.getString(index_duty_unit));
                        childEntity.setDuty_grade(crAdd.getString(index_duty_grade));
                        childEntity.setRemark(crAdd.getString(index_remark));
                        childEntity.setPhoto1(crAdd.getString(index_photo1));
                        childEntity.setPhoto2(crAdd.getString(index_photo2));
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
            // There is no catch here, so a query failure still propagates to the caller after the
            // cursors and the connection are closed. Callers catch it and show it as a toast.
            if (crItemAdd != null) {
                crItemAdd.close();
            }

            if (crAdd != null) {
                crAdd.close();
            }

            if (crItem != null) {
                crItem.close();
            }

            if (cr != null) {
                cr.close();
            }

            UpDbHelper.getDBHelper(context).closeLink();
        }
        // The result is the check_table_01 groups followed by the check_table_add groups;
        // positions used by the adapter and applyFirstJudge index into this order.
        LogModel.i(TAG, "list.size():" + list.size());
        return list;
    }
}

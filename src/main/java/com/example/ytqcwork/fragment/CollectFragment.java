/*
 * Shows, for the mfg, pre_date and kind in its arguments, the rows of check_table_01 that still
 * need data or a photo, grouped by main_item. It also lets the user judge a whole group or open
 * one child row. Database reads and judge updates run on a HandlerThread through childHandler:
 * message 11 loads the list, 21 applies a group judge, and 22 reloads after ProjectWindow returns.
 * The main-looper handler shows and hides the wait dialog (61/62) and toasts errors (90). mBundle
 * is shared state: click callbacks write position, judge and bad_code into it before posting work,
 * and the worker reads them back. listMain and adapter are rebuilt off the main thread and then
 * attached to lv_show by a posted Runnable.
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
import android.text.TextUtils;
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

public class CollectFragment extends LazyFragment {
    private static final String TAG = "YT**CollectFragment";
    private ListView lv_show;
    /**
     * Groups currently shown, in query order; the position a click callback reports is used as an
     * index into this list.
     */
    private List<ProjectParentEntity> listMain;
    private ProjectParentAdapter adapter;
    /**
     * Fragment arguments, reused as a scratch bundle: mfg, pre_date and kind select the rows, and
     * position, judge, bad_code and main_item are added later; the whole bundle is also handed to
     * ProjectWindow.
     */
    private Bundle mBundle;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so the work it receives runs one message at a time in
     * arrival order.
     */
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_project;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        lv_show = view.findViewById(R.id.lv_show);
    }

    @Override
    protected void initData() {
        super.initData();
        // Arguments are required because every query needs mfg, pre_date and kind from them, so a
        // missing bundle fails at once.
        mBundle = getArguments();
        if (mBundle == null) {
            throw new AssertionError();
        }
        String title = mBundle.getString("title");
        setTitle(title);
        // childHandler only exists after initThread, so the thread must be set up before the first
        // load is queued.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(11));

    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Work that arrives after the activity is gone or finishing is dropped instead of
                // using a dead context.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 11:
                            getMainList();
                            break;
                        case 21:
                            applyFirstJudge();
                            break;
                        case 22:
                            reloadList((Bundle) msg.obj);
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from loading, judging or reloading is logged and toasted on
                    // the main thread, and the worker thread keeps running.
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                return false;
            }
        });
    }

    /**
     * Runs ProjectData.judgeResult on the calling thread, wrapped in show/hide dialog messages,
     * and reports a failure as message 90.
     */
    private void disposeSave() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            ProjectData.judgeResult(mContext, mBundle);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // In the finally block, so the dialog is hidden whether judgeResult succeeds or
            // throws.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Main-thread side of the message protocol: 61 shows the wait dialog, 62 hides it, and 90
     * toasts the text LogModel.getMsg takes from the message; worker code also posts Runnables
     * here so that view changes happen on the main looper.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog("请等待");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    /**
     * Loads the groups for mBundle, builds a fresh adapter and attaches it with the scroll at the
     * top; synchronized, so two calls on the same fragment cannot overlap.
     */
    private synchronized void getMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            listMain = getListMain(mContext, mBundle);
            LogModel.i(TAG, "listMain:" + listMain.size());
            adapter = new ProjectParentAdapter(mContext, listMain);
            // setAdapter and the callback binding touch views, so they are posted to the main
            // looper rather than run on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                    lv_show.setSelection(0);
                }
            });
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Ensures the dialog is hidden even when getListMain throws.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper, so work still queued for childHandler is not handled.
        handlerThread.quit();
    }

    /**
     * Binds click handling to one adapter instance; every rebuilt adapter must go through here
     * again, or its rows stop responding.
     */
    private void disposeAdapter(ProjectParentAdapter adapter) {
        LogModel.i(TAG, "0002");
        adapter.setOnClickCallBack(new ProjectParentAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view_id, View view, Bundle bundle) {
                int position = bundle.getInt("position");
                LogModel.i(TAG, "position:" + position);
                switch (view_id.getId()) {
                    case R.id.first_judge://子项被整体judge
                        LogModel.i(TAG, "first_judge:" + position);
                        // The popup writes the choice into the button's text, which the dismiss
                        // listener reads back.
                        PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view_id);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                String judge = ((Button) view_id).getText().toString();
                                LogModel.i(TAG, "judge:" + judge);
                                // A group judge of N is refused with a toast; any other value goes
                                // on to update the group and all its children.
                                if ("N".equals(judge)) {
                                    handler.sendMessage(handler.obtainMessage(90, "子项中必须有一项为N"));
                                    return;
                                }
                                // position and judge must be in the shared mBundle before message
                                // 21 is sent, because applyFirstJudge reads them from there on the
                                // worker thread.
                                mBundle.putInt("position", position);
                                mBundle.putString("judge", judge);
                                childHandler.sendMessage(childHandler.obtainMessage(21));
                            }
                        });
                        break;
                    case R.id.lv_child:
                        // Tapping a child copies its bad_code and position into mBundle and opens
                        // ProjectWindow with that bundle; the answer comes back in
                        // onActivityResult under request code 34.
                        String bad_code = bundle.getString("bad_code");
                        mBundle.putString("bad_code", bad_code);
                        mBundle.putInt("position", position);
                        Intent intent = new Intent(mContext, ProjectWindow.class);
                        intent.putExtra("bundle", mBundle);
                        startActivityForResult(intent, 34);
                        break;
                }
            }
        });
    }

    /**
     * Like getMainList, but it queries with the bundle ProjectWindow returned and scrolls to that
     * bundle's position instead of the top.
     */
    private void reloadList(Bundle bundle) {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            listMain = getListMain(mContext, bundle);
            LogModel.i(TAG, "childEntityList1:" + listMain.size());
            adapter = new ProjectParentAdapter(mContext, listMain);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                    // The selection is posted to the list 100 ms after setAdapter, followed by
                    // notifyDataSetInvalidated on the new adapter.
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
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Applies a parent judge. It persists the judge through ProjectCheckData.upJudge, then copies it
     * into every child's second_judge and the parent's first_judge in memory. The list is not
     * queried again, so rows stay visible until the next reload even if the filter would now drop
     * them.
     */
    private void applyFirstJudge() throws Exception {
        // position must still point at the same group in listMain as when the first_judge click
        // happened, because the entry it selects is the one updated.
        int position = mBundle.getInt("position");
        String judge = mBundle.getString("judge");
        ProjectParentEntity entity = listMain.get(position);
        String main_item = entity.getMain_item();
        LogModel.i(TAG, "main_item:" + main_item);
        // Puts the group's main_item into the bundle passed to upJudge, together with judge,
        // position, mfg, pre_date and kind.
        mBundle.putString("main_item", main_item);
        // If upJudge throws, the exception leaves before any in-memory change, and the worker's
        // catch toasts it.
        ProjectCheckData.upJudge(mContext, mBundle);
        List<ProjectChildEntity> childEntityList = entity.getChildEntityList();
        int s = childEntityList.size();
        LogModel.i(TAG, "size:" + s);
        for (int i = 0; i < s; i++) {
            ProjectChildEntity childEntity = childEntityList.get(i);
            childEntity.setSecond_judge(judge);
            childEntityList.set(i, childEntity);
        }
        entity.setFirst_judge(judge);
        entity.setChildEntityList(childEntityList);
        listMain.set(position, entity);
        LogModel.i(TAG, "list.size:" + childEntityList.size());
        // A new adapter replaces the old one rather than notifying it, so disposeAdapter has to
        // run again on the main thread.
        adapter = new ProjectParentAdapter(mContext, listMain);
        handler.post(new Runnable() {
            @Override
            public void run() {
                lv_show.setAdapter(adapter);
                disposeAdapter(adapter);
                lv_show.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // position is the local read at the start, so later writes to mBundle do
                        // not move this scroll target.
                        lv_show.setSelection(position);
                        adapter.notifyDataSetInvalidated();
                    }
                }, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ProjectWindow result starts a reload; any other result leaves the list
        // as it was.
        if (requestCode == 34 && resultCode == Activity.RESULT_OK) {
            LogModel.i(TAG, "0x22");
            if (data == null) {
                throw new AssertionError();
            }
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle == null) {
                throw new AssertionError();
            }
            // The reload is sent to the worker as message 22, with the returned bundle as msg.obj.
            childHandler.sendMessage(childHandler.obtainMessage(22, bundle));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the groups in two passes: first the distinct main_item values ordered by order_main
     * and order_sub, then one query per main_item for its rows ordered by bad_coder. Rows that
     * need no more input are skipped, and groups left with no rows are dropped, so an empty result
     * means nothing is outstanding.
     */
    private List<ProjectParentEntity> getListMain(Context context, Bundle bundle) {
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        List<ProjectParentEntity> list = new ArrayList<>();
        Cursor cr_item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String select_main = "select distinct main_item from 'check_table_01'" +
                    "where  mfg = ? and pre_date=? and kind=?" +
                    "  order by order_main, order_sub";
            // Placeholders are bound in the order mfg, pre_date, kind.
            cr_item = sql.rawQuery(select_main, new String[]{mfg, pre_date, kind});
            LogModel.i(TAG, "cr_item:" + cr_item.getCount());
            List<String> listMain = new ArrayList<>();
            // If there are no distinct items, listMain stays empty, no child query runs and an
            // empty list is returned.
            if (cr_item.getCount() > 0) {
                int index_main_item = cr_item.getColumnIndex("main_item");
                while (cr_item.moveToNext()) {
                    String main_item = cr_item.getString(index_main_item);
                    listMain.add(main_item);
                }
            }
            for (int i = 0; i < listMain.size(); i++) {
                String main_item = listMain.get(i);
                String select_child = "select *  from 'check_table_01'" +
                        "where  mfg = ? and pre_date=? and kind=? and  main_item = ? " +
                        "  order by bad_coder";
                // close the cursor of the previous main item before querying the next one
                if (cursor != null) {
                    cursor.close();
                }
                cursor = sql.rawQuery(select_child, new String[]{mfg, pre_date, kind, main_item});
                if (cursor.getCount() > 0) {
                    int index_bad_coder = cursor.getColumnIndex("bad_coder");
                    int index_bad_item = cursor.getColumnIndex("bad_item");
                    int index_data = cursor.getColumnIndex("data");
                    int index_data_unit = cursor.getColumnIndex("data_unit");
                    int index_second_judge = cursor.getColumnIndex("second_judge");
                    int index_duty_unit = cursor.getColumnIndex("duty_unit");
                    int index_duty_grade = cursor.getColumnIndex("duty_grade");
                    int index_remark = cursor.getColumnIndex("remark");
                    int index_photo1 = cursor.getColumnIndex("photo1");
                    int index_photo2 = cursor.getColumnIndex("photo2");
                    int index_main_item = cursor.getColumnIndex("main_item");
                    int index_first_judge = cursor.getColumnIndex("first_judge");
                    int index_need_photo1 = cursor.getColumnIndex("need_photo1");
                    int index_need_photo2 = cursor.getColumnIndex("need_photo2");
                    List<ProjectChildEntity> childEntityList = new ArrayList<>();
                    // judge is the fixed value N that second_judge is compared with; first_judge
                    // ends up as the value from the last kept row of the group.
                    String judge = "N";
                    String first_judge = "";
                    while (cursor.moveToNext()) {
                        // A row is shown if its second_judge is N or Y, its data_unit is set and
                        // its data is empty, or if it needs a photo and both photo columns are
                        // empty. Example: second_judge Y, data_unit mm, data empty is shown; the
                        // same row with data 3.2 and need_photo1 0 is hidden.
                        boolean isShow = false;
                        String bad_code = cursor.getString(index_bad_coder);
                        String bad_item = cursor.getString(index_bad_item);
                        String data = cursor.getString(index_data);
                        String data_unit = cursor.getString(index_data_unit);
                        String second_judge = cursor.getString(index_second_judge);
                        if ((judge.equals(second_judge) || "Y".equals(second_judge))) {
                            if (data_unit != null && data_unit.length() > 0) {
                                if (data == null || data.length() == 0) {
                                    isShow = true;
                                }
                            }
                        }
                        // A photo is needed only when need_photo1 is 1, and then either
                        // need_photo2 is 1 or the row's second_judge is N. Example: need_photo1 1,
                        // need_photo2 0 and second_judge Y means no photo is needed.
                        boolean needPhoto = false;
                        String need_photo1 = cursor.getString(index_need_photo1);
                        if ("1".equals(need_photo1)) {
                            String need_photo2 = cursor.getString(index_need_photo2);
                            if ("1".equals(need_photo2)) {
                                needPhoto = true;
                            } else if (judge.equals(second_judge)) {
                                needPhoto = true;
                            }
                            if (needPhoto) {
                                String photo1 = cursor.getString(index_photo1);
                                String photo2 = cursor.getString(index_photo2);
                                if (TextUtils.isEmpty(photo1) && TextUtils.isEmpty(photo2)) {
                                    isShow = true;
                                }
                            }
                        }
                        if (isShow) {
                            first_judge = cursor.getString(index_first_judge);
                            ProjectChildEntity childEntity = new ProjectChildEntity();
                            childEntity.setColor_flag(1);
                            childEntity.setBad_coder(cursor.getString(index_bad_coder));
                            childEntity.setBad_item(cursor.getString(index_bad_item));
                            childEntity.setData(cursor.getString(index_data));
                            // Concatenating with an empty string turns a null data_unit into the
                            // text null.
                            childEntity.setParam(data_unit + "");
                            LogModel.i(TAG, "data_unit:" + data_unit);
                            childEntity.setSecond_judge(cursor.getString(index_second_judge));
                            childEntity.setDuty_unit(cursor.getString(index_duty_unit));
                            childEntity.setDuty_grade(cursor.getString(index_duty_grade));
                            childEntity.setRemark(cursor.getString(index_remark));
                            childEntity.setPhoto1(cursor.getString(index_photo1));
                            childEntity.setPhoto2(cursor.getString(index_photo2));
                            childEntityList.add(childEntity);
                        }
                    }
                    // Groups whose rows were all skipped are left out, so the list can hold fewer
                    // groups than distinct main_item values.
                    if (childEntityList.size() > 0) {
                        ProjectParentEntity entity = new ProjectParentEntity();
                        entity.setMain_item(main_item);
                        entity.setFirst_judge(first_judge);
                        entity.setChildEntityList(childEntityList);
                        list.add(entity);
                    }
                }
            }
        } finally {
            // Both cursors and the database link are released even if a query throws.
            if (cr_item != null) {
                cr_item.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "list.size():" + list.size());
        return list;
    }

}

/*
 * Shows the inspection rows of one fixed main item for a unit (mfg, pre_date and kind from the
 * fragment arguments), lets the user edit them, and writes them back to check_table_01. Database
 * work runs on a dedicated HandlerThread through childHandler: 1 loads, 11 saves, and 21 marks the
 * item as passed and then reloads. The main-thread handler shows or hides the progress dialog
 * (61/62) and shows toasts (90). Row edits from the adapter callback (photos, duty unit, second
 * judgment, remark) update entityList and the adapter on the main thread, and a save later reads
 * every row back from the adapter. The arguments bundle also carries the parameters passed to the
 * data, photo and popup helpers.
 */
package com.example.ytqcwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.ProjectServiceAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.ProjectCheckData;
import com.example.ytqcwork.data.ProjectData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpecialFragment extends LazyFragment {
    private static final String TAG = "YT**SpecialFragment";
    private TextView tv_main;
    private Button bt_all, bt_part;
    private ListView lv_child;
    /**
     * Arguments bundle, also written to as a shared parameter carrier: judge, bad_coder,
     * photo_mark, photo_position and save_path are put here before the helper calls that receive
     * it.
     */
    private Bundle mBundle;
    /**
     * Filled by setView on the worker thread, then edited in place by adapter callbacks on the
     * main thread; its indexes are the item_position values the adapter reports.
     */
    private List<ProjectChildEntity> entityList;
    /**
     * Copied from the arguments in initData; save uses these fields, together with each row's
     * bad_coder, as the update key.
     */
    private String mfg, pre_date;
    private String kind;
    /**
     * saveFile and the button field below hold the pending photo between takePhoto and the
     * launcher callback: the file the camera writes to, and the button relabelled once the capture
     * succeeds.
     */
    private File saveFile;
    private ProjectServiceAdapter adapter;
    private Button button;
    private int position;
    ProjectParentEntity entity;
    /**
     * Queue of the "part" worker thread. Its messages run one at a time, so a save and a reload
     * never overlap.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    int result_position;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_special;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tv_main = view.findViewById(R.id.tv_main);
        bt_all = view.findViewById(R.id.bt_all);
        bt_part = view.findViewById(R.id.bt_part);
        lv_child = view.findViewById(R.id.lv_child);
        ImageView iv_save = view.findViewById(R.id.iv_save);
        iv_save.setVisibility(View.VISIBLE);
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save is queued on the worker instead of running here, which keeps database
                // writes off the main thread.
                childHandler.sendMessage(childHandler.obtainMessage(11));
            }
        });
        initListener();
    }

    private void initListener() {
        //部分合格
        bt_part.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a toast asking the user to mark the failing sub-items; nothing is
                // changed or saved.
                handler.sendMessage(handler.obtainMessage(90, "请确认子项中不满足项"));
            }
        });

        //合格
        bt_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // upJudge reads judge Y from the bundle when message 21 runs on the worker, and
                // the list is then reloaded.
                mBundle.putString("judge", "Y");
                childHandler.sendMessage(childHandler.obtainMessage(21));
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        mBundle = getArguments();

        // The arguments are required; without them the fragment stops at once with an
        // AssertionError.
        if (mBundle == null) {
            throw new AssertionError();
        }
        String mainItem = mBundle.getString("title");
        // The helpers that receive the bundle read main_item, so the title is copied under that
        // key.
        mBundle.putString("main_item", mainItem);

        mfg = mBundle.getString("mfg");
        pre_date = mBundle.getString("pre_date");

        kind = mBundle.getString("kind");
        setTitle(mainItem);
        // Must come after the fields above are set, because the thread's first message loads the
        // list from these bundle values.
        initThread();
    }

    @Override
    protected void initEvent() {
    }

    @Override
    public void onPause() {
        // Each pause queues a save, so edits are written whenever the fragment leaves the screen;
        // it runs after any message already waiting on the worker.
        childHandler.sendMessage(childHandler.obtainMessage(11));
        LogModel.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper discards messages still waiting, so a save queued in onPause runs
        // only if the worker reaches it before this point.
        handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        //设置消息回调处理线程
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Work is skipped once the activity is gone or finishing, because every case
                // touches mContext or the views; the save (11) that onPause queues on the way out
                // still runs while the activity is finishing.
                if (getActivity() == null || (getActivity().isFinishing() && msg.what != 11)) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            setView(mContext);
                            break;
                        case 11:
                            disposeSave();
                            break;
                        case 21:
                            position = 0;
                            // The judge value in the bundle is written first, and setView then
                            // reloads so the list shows the stored result.
                            ProjectCheckData.upJudge(mContext, mBundle);
                            setView(mContext);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    // Worker errors go through the main-thread handler because toasts must be
                    // shown on the main thread.
                    handler.sendMessage(handler.obtainMessage(90, e));
                }
                return false;
            }
        };
        childHandler = new Handler(handlerThread.getLooper(), callback);
        // The initial load is queued as soon as the worker exists.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    private void setView(Context context) {
        try {
            // 61 opens the progress dialog; 62 is also sent in finally, so the dialog closes even
            // when loading throws.
            handler.sendMessage(handler.obtainMessage(61));
            entityList = getSpecialList(context);

            LogModel.i(TAG, "size:" + entityList.size());
            adapter = new ProjectServiceAdapter(context, entityList);
            // The adapter is built on the worker but attached through the list view's post, which
            // runs on the main thread. disposeAdapter wires the row callbacks only after
            // setAdapter.
            lv_child.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lv_child.setAdapter(adapter);
                    disposeAdapter();
                }
            }, 100L);
            // The worker sleeps (rows + 1) × LOAD_TIME ms before hiding the dialog; for example, 4
            // rows wait 5 × LOAD_TIME. Any save or judge message queued in the meantime waits as
            // well.
            int time = entityList.size() + 1;
            Thread.sleep(time * YTConstants.LOAD_TIME);
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Reads the rows for the bundle's mfg, pre_date and kind whose main_item is the fixed value in
     * the query. If nothing matches, an empty list is returned.
     */
    private List<ProjectChildEntity> getSpecialList(Context context) throws Exception {
        List<ProjectChildEntity> childEntityList = new ArrayList<>();
        String part = mBundle.getString("part");
        String mfg = mBundle.getString("mfg");
        String pre_date = mBundle.getString("pre_date");
        String kind = mBundle.getString("kind");
        LogModel.i(TAG, "bundle:" + mBundle);
        Cursor cursor = null;
        try {
            SQLiteDatabase upSql = UpDbHelper.getDBHelper(context).openLink();
            String selUp = "select *  from 'check_table_01'"
                    + "where  mfg = ? and pre_date=?and kind=? and main_item=? ";
            // The parameters are bound by position, in the order mfg, pre_date, kind, main_item.
            cursor = upSql.rawQuery(selUp, new String[]{mfg, pre_date, kind, "特殊功能"});
            if (cursor.getCount() > 0) {
                // Column indexes are looked up once, before the row loop.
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
                while (cursor.moveToNext()) {
                    String judge = cursor.getString(index_first_judge);
                    ProjectChildEntity childEntity = new ProjectChildEntity();
                    childEntity.setColor_flag(1);
                    childEntity.setBad_coder(cursor.getString(index_bad_coder));
                    childEntity.setBad_item(cursor.getString(index_bad_item));
                    childEntity.setData(cursor.getString(index_data));
                    String data_unit = cursor.getString(index_data_unit);
                    // The concatenation turns a null unit into the text "null" instead of null.
                    childEntity.setParam("" + data_unit);
                    childEntity.setSecond_judge(cursor.getString(index_second_judge));
                    childEntity.setDuty_unit(cursor.getString(index_duty_unit));
                    childEntity.setDuty_grade(cursor.getString(index_duty_grade));
                    childEntity.setRemark(cursor.getString(index_remark));
                    childEntity.setPhoto1(cursor.getString(index_photo1));
                    childEntity.setPhoto2(cursor.getString(index_photo2));
                    childEntityList.add(childEntity);
                }
            }
        } finally {
            // The cursor and the helper's link are closed even if the query throws, and the
            // exception still reaches setView's catch.
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "list:" + childEntityList.size());
        return childEntityList;
    }

    private void disposeAdapter() {
        LogModel.i(TAG, "0002");
        // Runs when a control in a row is used. callBackBundle carries that row's bad_coder and
        // item_position and, for the remark, remark_value.
        adapter.setOnClickCallBack(new ProjectServiceAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view, Bundle callBackBundle) {
                try {
                    String bad_coder = callBackBundle.getString("bad_coder");
                    // Stored in the arguments bundle so that helpers later given mBundle see the
                    // row touched last.
                    mBundle.putString("bad_coder", bad_coder);
                    switch (view.getId()) {
                        case R.id.bt_photo1:
                            LogModel.i(TAG, "bad_coder:" + bad_coder);
                            // photo_mark and photo_position ("01" or "02") are set before
                            // takePhoto because PhotoModel.getPhotoFile receives this bundle to
                            // make the target file.
                            mBundle.putString("photo_mark", bad_coder);
                            mBundle.putString("photo_position", "01");
                            takePhoto(mContext);
                            // launch returns before the camera finishes, so the button is recorded
                            // before the result callback reads it.
                            button = (Button) view;
                            break;
                        case R.id.bt_photo2:
                            LogModel.i(TAG, "bad_coder:" + bad_coder);
                            mBundle.putString("photo_mark", bad_coder);
                            mBundle.putString("photo_position", "02");
                            takePhoto(mContext);
                            button = (Button) view;
                            break;
                        case R.id.duty_unit:
                            setPopupUtils((Button) view, callBackBundle);
                            break;
                        case R.id.second_judge:
                            PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                            // When the popup closes, the text it left on the button becomes the
                            // second judgment of the row at item_position, and the adapter is
                            // refreshed.
                            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    try {
                                        LogModel.i(TAG, "second_judge");
                                        String second_value = ((Button) view).getText().toString();
                                        LogModel.i(TAG, "second_value:" + second_value);
                                        int position = callBackBundle.getInt("item_position");
                                        ProjectChildEntity entity = entityList.get(position);
                                        entity.setSecond_judge(second_value);
                                        entityList.set(position, entity);
                                        adapter.notifyData(position, entity);
                                    } catch (Exception e) {
                                        LogModel.printLog(TAG, e);
                                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                    }
                                }
                            });
                            break;
                        // Remark edits are copied into the row at once, so a later save writes
                        // them.
                        case R.id.et_remark:
                            String remark = callBackBundle.getString("remark_value");
                            int position = callBackBundle.getInt("item_position");
                            ProjectChildEntity entity = entityList.get(position);
                            entity.setRemark(remark);
                            entityList.set(position, entity);
                            adapter.notifyData(position, entity);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    /**
     * 处理保存
     */
    private void disposeSave() {
        handler.sendMessage(handler.obtainMessage(61));
        try {
            // A failed update in save() is thrown on, so judgeResult and the save_ok toast are
            // skipped and the error is shown instead.
            save(mContext);
            //判定结果
            ProjectData.judgeResult(mContext, mBundle);
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Writes every adapter row back to check_table_01, keyed by mfg, pre_date, kind and the row's
     * bad_coder. A row whose bad_coder matches no record updates nothing.
     */
    private void save(Context context) {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            LogModel.i(TAG, "save");
            // One check_time is taken for the whole batch, so all rows saved together share it.
            String check_time = FormatModel.dataFormat(0);
            LogModel.i(TAG, "adapter" + adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++) {
                ProjectChildEntity entity = adapter.getEntity(i);
                // Because of the concatenation, a null field is written as the text "null".
                String bad_coder = entity.getBad_coder() + "";
                String second_judge = entity.getSecond_judge() + "";
                String data = entity.getData() + "";
                String remark = entity.getRemark() + "";
                String duty_unit = entity.getDuty_unit() + "";
                LogModel.i(TAG, second_judge + "," + bad_coder + "," + data);
                String sql_up = "update 'check_table_01' set data=?, check_time=?, second_judge=?, " +
                        "remark=?,duty_unit=? where mfg=?  and pre_date=? and kind=? and bad_coder=?";
                sql.execSQL(sql_up, new String[]{data, check_time, second_judge, remark, duty_unit, mfg,
                        pre_date, kind, bad_coder});
            }
            handler.sendMessage(handler.obtainMessage(11));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            throw e;
        } finally {
            // The link is closed whether or not an update fails.
            UpDbHelper.getDBHelper(context).closeLink();
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Main-thread handler for UI work requested from the worker: 61 shows the wait dialog, 62
     * hides it, and 90 toasts msg.obj, which may be a String or an exception, through
     * LogModel.getMsg. Messages that arrive after the activity is gone or finishing are dropped.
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
                default:
                    break;
            }
        }
    };

    /**
     * Registered in a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created. A cancelled capture leaves the button and the
     * bundle unchanged.
     */
    private ActivityResultLauncher<Intent> startActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogModel.i(TAG, "0x10");
                        try {
                            // A compression failure is only logged; the photo is still recorded
                            // below.
                            BitmapModel.compressBitmap(saveFile.getPath());
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                        }
                        try {
                            button.setText(getString(R.string.photo_completed));
                            // save_path joins the bad_coder, photo_mark and photo_position already
                            // in the bundle before upPhoto receives it.
                            mBundle.putString("save_path", saveFile.getPath());
                            LogModel.i(TAG, "mBundle:" + mBundle.toString());
                            ProjectCheckData.upPhoto(getActivity(), mBundle);
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                    }
                }
            }
    );

    /**
     * 使用intent对象启动相机进行拍照
     */
    private void takePhoto(Context context) {
        try {
            // The target file comes from the bundle values the click handler has just set.
            saveFile = PhotoModel.getPhotoFile(mBundle);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }
            // EXTRA_OUTPUT makes the camera write the full image to saveFile instead of returning
            // a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityLauncher.launch(intent);
        } catch (Exception e) {
            // Failures are only logged: no camera opens and no message is shown.
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * Multi-choice popup for the duty unit. The selection is written to the button and to the row
     * at item_position when the popup closes.
     */
    private void setPopupUtils(Button button, Bundle callBackBundle) {
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        List<CheckedEntity> list = PopupWindowModel.getList(mBundle);
        CheckBoxAdapter boxAdapter = new CheckBoxAdapter(mContext, list);
        lv_popup.setAdapter(boxAdapter);

        // 800 px wide; the height wraps the list.
        PopupWindow mPopWindow = new PopupWindow(myView, 800,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // The alpha byte is 00, so the background is fully transparent.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x003f51b5));
        // Opens 500 px above the position just below the button.
        mPopWindow.showAsDropDown(button, 0, -500);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                    StringBuilder sb = new StringBuilder();
                    for (String idList : checkBoxIDList) {
                        LogModel.i(TAG, idList);
                        // Example: checked ids "01ab" and "03cd" give "01,03,", which becomes
                        // "01,03" once the trailing comma is cut. If nothing is checked, s is
                        // empty and substring(0, -1) throws, as does an id shorter than two
                        // characters; the catch logs it, and the button and row keep their old
                        // value.
                        sb.append(idList.substring(0, 2)).append(",");
                    }
                    String s = sb.toString();
                    String temp = s.substring(0, s.length() - 1);
                    LogModel.i(TAG, "PopupUtil：" + s);
                    button.setText(temp);
                    // The value is read back from the button text just set, so the button and the
                    // row hold the same string.
                    String duty_unit = button.getText().toString();

                    int position = callBackBundle.getInt("item_position");
                    ProjectChildEntity entity = entityList.get(position);
                    entity.setDuty_unit(duty_unit);
                    entityList.set(position, entity);
                    adapter.notifyData(position, entity);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
    }
}

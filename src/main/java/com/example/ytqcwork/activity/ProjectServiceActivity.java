/*
 * Shows the child check rows of one main item in a milestone check and lets the user enter data,
 * remarks, responsible units, judgements and photos per row, writing them back to the local
 * check_table_01 table. Intent extras supply the parent entity and the row keys (mfg, pre_date,
 * kind, part, main_item). mBundle keeps those extras, gathers values from each action, is handed
 * to the ProjectCheckData helpers and is returned as the activity result. List building and
 * database saving run as numbered messages on a HandlerThread's childHandler. The main-looper
 * handler shows toasts (90), shows and hides the progress dialog (61, 62) and finishes with
 * RESULT_OK (11). Row edits arrive through onClick and change entityList in memory, photos are
 * recorded at once through upPhoto, and back navigation runs save, which writes every adapter row,
 * rejudges rows that have data and limits, and then finishes.
 */
package com.example.ytqcwork.activity;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.ProjectServiceAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.ProjectCheckData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.NumberModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.SoftKeyBoardListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 里程碑检查事项界面
 */
public class ProjectServiceActivity extends LocaleActivity implements ProjectServiceAdapter.OnClickCallBack {
    private static final String TAG = "YT**ProjectServiceActivity";
    private TextView tv_main;
    private Button first_judge;
    private ListView lv_child;
    /**
     * Name of the main check item, shown in tv_main and used as the main_item filter when rows are
     * reloaded from the database.
     */
    private String main_item;
    /**
     * Rebuilt by every setView and refreshView call; save reads the rows to persist from this
     * adapter, not from entityList directly.
     */
    private ProjectServiceAdapter adapter;
    /**
     * Rows shown in the list, first taken from the parent entity and later replaced by
     * getEntityList; written on the worker thread by refreshView and edited on the main thread by
     * onClick.
     */
    List<ProjectChildEntity> entityList;
    /**
     * Read from the extras and only logged; the result path reads result_position again from
     * mBundle.
     */
    int result_position;
    /**
     * mfg, pre_date, kind and part come from the intent extras and, together with main_item,
     * select the check_table_01 rows this screen shows; part is matched against the position
     * column.
     */
    private String mfg;
    private String pre_date;
    private String kind;
    private String part;
    /**
     * Parent item passed in by the caller; its first judgement fills first_judge and its child
     * list is the initial entityList.
     */
    ProjectParentEntity entity;
    /**
     * The intent's extras, reused as a mutable bag: judge, bad_coder, photo and data values are
     * put into it before each helper call, and the whole bundle goes back as the result.
     */
    private Bundle mBundle;

    /**
     * Worker thread whose looper runs childHandler, so database work and the loading sleeps stay
     * off the main thread.
     */
    private HandlerThread handlerThread;
    /**
     * Created in initThread during initData; the click and key handlers below only post messages
     * to it, so they rely on initData having reached initThread.
     */
    private Handler childHandler;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_project_service;
    }

    @Override
    protected void initView() {
        super.initView();
        tv_main = findViewById(R.id.tv_main);
        first_judge = findViewById(R.id.first_judge);
        lv_child = findViewById(R.id.lv_child);
        ImageView iv_back = findViewById(R.id.iv_back);
        // Leaving through the back icon does not finish directly: message 3 runs save on the
        // worker thread, and save finishes the activity through message 11 only if it completes
        // without an exception.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                childHandler.sendMessage(childHandler.obtainMessage(3));
            }
        });
        initListener();
    }

    /**
     * Handles the parent-level first judgement, which is picked in a popup and stored when the
     * popup closes.
     */
    private void initListener() {
        first_judge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PopupWindowModel builds the judgement popup around first_judge; the chosen value
                // is read back from the button's text after dismissal.
                PopupWindow popupWindow = PopupWindowModel.setPopupJudge(ProjectServiceActivity.this, first_judge);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        String judge = first_judge.getText().toString();
                        LogModel.i(TAG, "judge:" + judge);
                        // Choosing N shows a reminder that at least one child row must be N, then
                        // stores the first judgement alone through message 31 without reloading
                        // the list.
                        if ("N".equals(judge)) {
                            handler.sendMessage(handler.obtainMessage(90, "子项中必须有一项为N"));
                            mBundle.putString("judge", judge);
                            childHandler.sendMessage(childHandler.obtainMessage(31));
                        } else {
                            // Any other value goes through message 21, which resets the scroll
                            // position, calls upJudge and reloads the rows from the database so
                            // changes made by that call are shown.
                            mBundle.putString("judge", judge);
                            childHandler.sendMessage(childHandler.obtainMessage(21));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // Java assert statements are disabled by default at run time, so a missing extra
                // shows up as a NullPointerException, which the catch below logs and toasts.
                entity = (ProjectParentEntity) intent.getSerializableExtra("projectEntity");
                assert entity != null;
                first_judge.setText(entity.getFirst_judge());
                entityList = entity.getChildEntityList();
                // Kept as mBundle so the same keys read here are also available to the
                // ProjectCheckData helpers and to the result intent.
                mBundle = intent.getExtras();
                assert mBundle != null;
                main_item = mBundle.getString("main_item");
                tv_main.setText(main_item);
                // Defaults to 0 when the caller did not supply it.
                result_position = mBundle.getInt("result_position", 0);
                LogModel.i(TAG, "result_position:" + result_position);
                part = mBundle.getString("part");
                mfg = mBundle.getString("mfg");
                pre_date = mBundle.getString("pre_date");
                kind = mBundle.getString("kind");

                // The worker thread must exist before message 1 is sent; setView then builds the
                // list from the intent's child rows instead of querying the database.
                initThread();
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogModel.i(TAG, "onResume");
    }

    private void setSoftKeyBoardListener() {
        SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(this);
        softKeyBoardListener.setOnSoftKeyBoardChangeListener(new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {

            }
        });
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; messages still queued, such as a pending save, are discarded.
        handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        // Dispatches worker-thread jobs by message code: 1 first display, 2 reload, 3 save and
        // finish, 21 store the parent judgement then reload, 31 store the first judgement only.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the activity is finishing, later messages are dropped so no work runs
                // against a closing screen.
                if (isFinishing()) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 1:
                            setView();
                            break;
                        case 2:
                            refreshView();
                            break;
                        case 3:
                            save(mContext);
                            break;
                        case 21:
                            // Resetting position makes refreshView scroll back to the first row
                            // after the reload.
                            position = 0;
                            ProjectCheckData.upJudge(mContext, mBundle);
                            refreshView();
                            break;
                        case 31:
                            ProjectCheckData.upFirstJudge(mContext, mBundle);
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
     * Loads the child rows for the current keys straight from check_table_01, ordered by
     * order_main then order_sub, and maps each row to a ProjectChildEntity; returns an empty list
     * when nothing matches.
     */
    private List<ProjectChildEntity> getEntityList(Context context) {
        List<ProjectChildEntity> list = new ArrayList<>();
        Cursor cursor = null;
        LogModel.i(TAG, "bundle:" + mBundle);
        try {
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            String select_child = "select * " +
                    " from 'check_table_01' " +
                    " where  mfg = ? and pre_date=?" +
                    "and kind=? and position = ? " +
                    " and  main_item = ?  " +
                    " order by order_main, order_sub";
            // Argument order must follow the placeholders: mfg, pre_date, kind, part (as position)
            // and main_item.
            cursor = db.rawQuery(select_child, new String[]{mfg, pre_date, kind, part, main_item});
            // With no matching rows the loop is skipped and the empty list is returned.
            if (cursor.getCount() > 0) {
                // Column indexes are looked up once, before the loop, and reused for every row.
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
                List<String> check_list = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String main = cursor.getString(index_first_judge);
                    ProjectChildEntity childEntity = new ProjectChildEntity();
                    // Every loaded row gets colour flag 1.
                    childEntity.setColor_flag(1);
                    childEntity.setBad_coder(cursor.getString(index_bad_coder));
                    childEntity.setBad_item(cursor.getString(index_bad_item));
                    childEntity.setData(cursor.getString(index_data));
                    String data_unit = cursor.getString(index_data_unit);
                    childEntity.setParam("" + data_unit);
                    childEntity.setSecond_judge(cursor.getString(index_second_judge));
                    childEntity.setDuty_unit(cursor.getString(index_duty_unit));
                    childEntity.setDuty_grade(cursor.getString(index_duty_grade));
                    childEntity.setRemark(cursor.getString(index_remark));
                    childEntity.setPhoto1(cursor.getString(index_photo1));
                    childEntity.setPhoto2(cursor.getString(index_photo2));
                    list.add(childEntity);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The shared helper's link is closed even when the query throws, so the next openLink
            // starts fresh.
            UpDbHelper.getDBHelper(context).closeLink();
        }
        LogModel.i(TAG, "list.size():" + list.size());
        return list;
    }

    /**
     * Runs on the worker thread: shows the progress dialog, builds the adapter from the current
     * entityList, attaches it on the main thread and keeps the dialog up for a time that grows
     * with the row count.
     */
    private void setView() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            LogModel.i(TAG, "size:" + entityList.size());
            adapter = new ProjectServiceAdapter(this, entityList);
            // ListView must be touched on the main thread, so attaching the adapter and
            // registering this activity as its callback are posted to the main handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_child.setAdapter(adapter);
                    disposeAdapter();
                }
            });
            // Keeps the dialog visible while rows render; with 4 rows the worker sleeps 5 ×
            // LOAD_TIME milliseconds, and jobs queued meanwhile, such as a save, wait behind it.
            Thread.sleep((long) (entityList.size() + 1) * YTConstants.LOAD_TIME);
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // The finally also sends 62 so the dialog is hidden even when an exception skips the
            // line above.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Same flow as setView, but first replaces entityList with a fresh database load and, after
     * attaching, scrolls to position.
     */
    private void refreshView() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            LogModel.i(TAG, "size:" + entityList.size());
            // The size logged above belongs to the old list; this line swaps in the rows now
            // stored in the database.
            entityList = getEntityList(mContext);
            adapter = new ProjectServiceAdapter(this, entityList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "position:" + position);
                    lv_child.setAdapter(adapter);
                    disposeAdapter();
                    // Selection is applied 50 ms after setAdapter, once the list has had time to
                    // lay out the new adapter's rows.
                    lv_child.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lv_child.setSelection(position);
                            adapter.notifyDataSetInvalidated();
                        }
                    }, 50);
                }
            });
            Thread.sleep((long) (entityList.size() + 1) * YTConstants.LOAD_TIME);
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Registers this activity as the adapter's click callback; must run after each new adapter is
     * created or row clicks would not reach onClick.
     */
    private void disposeAdapter() {
        adapter.setOnClickCallBack(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view, Bundle callBackBundle) {
        try {
            String bad_coder = callBackBundle.getString("bad_coder");
            // bad_coder identifies the row in check_table_01, so it is put into mBundle before any
            // helper that uses mBundle runs.
            mBundle.putString("bad_coder", bad_coder);
            switch (view.getId()) {
                case R.id.bt_photo1:
                    LogModel.i(TAG, "bad_coder:" + bad_coder);
                    mBundle.putString("photo_mark", bad_coder);
                    // photo_mark and photo_position tell the photo helpers which row and which of
                    // the two photo slots the picture belongs to.
                    mBundle.putString("photo_position", "01");
                    takePhoto(this);
                    // Remembered so the result callback can relabel this exact button; the camera
                    // result arrives later, so setting it after launching still works.
                    button = (Button) view;
                    break;
                case R.id.bt_photo2:
                    LogModel.i(TAG, "bad_coder:" + bad_coder);
                    mBundle.putString("photo_mark", bad_coder);
                    mBundle.putString("photo_position", "02");
                    takePhoto(this);
                    button = (Button) view;
                    break;
                case R.id.duty_unit:
                    // Opens the multi-select list of responsible units for this row.
                    setPopupUtils((Button) view, callBackBundle);
                    break;
                case R.id.et_data:
                    String data = callBackBundle.getString("data_value");
                    // Empty input is ignored entirely.
                    if (data != null && data.length() != 0) {
                        LogModel.i(TAG, "et_data:" + data);
                        // oldData holds the last row code and value checked. Entering the same
                        // value again in the same row skips the database check.
                        if (!oldData.equals(bad_coder + ":" + data)) {
                            oldData = bad_coder + ":" + data;
                            mBundle.putString("data_value", data);
                            // upData runs on the calling thread and returns whether the value
                            // falls outside the row's limits; for example lower 10, upper 20 and
                            // data 25 give true, so the row becomes N.
                            boolean isN = upData(this, mBundle);
                            if (isN) {
                                // item_position from the adapter is used as the index into
                                // entityList, and notifyData redraws only that row.
                                int position = callBackBundle.getInt("item_position");
                                ProjectChildEntity entity = entityList.get(position);
                                entity.setSecond_judge("N");
                                entity.setData(data);
                                entityList.set(position, entity);
                                adapter.notifyData(position, entity);
                            } else {
                                int position = callBackBundle.getInt("item_position");
                                ProjectChildEntity entity = entityList.get(position);
                                entity.setSecond_judge("Y");
                                entity.setData(data);
                                entityList.set(position, entity);
                                adapter.notifyData(position, entity);
                            }
                        }
                    }
                    break;
                case R.id.et_remark:
                    // Remark changes stay in memory; they reach the database only when save runs.
                    String remark = callBackBundle.getString("remark_value");
                    int position = callBackBundle.getInt("item_position");
                    ProjectChildEntity entity = entityList.get(position);
                    entity.setRemark(remark);
                    entityList.set(position, entity);
                    adapter.notifyData(position, entity);
                    break;
                case R.id.second_judge:
                    // Reuses the judgement popup on the row's own button and copies the chosen
                    // text into the row entity when the popup closes.
                    PopupWindow popupWindow = PopupWindowModel.setPopupJudge(this, (Button) view);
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
                default:
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Row to scroll to after refreshView; volatile because the worker thread writes it in message
     * 21 and the main thread reads it in the posted runnable.
     */
    private volatile int position = 0;
    /**
     * Holds the last checked value in the form bad_coder:data, such as A01:12.5; starts empty so
     * the first entry is always checked.
     */
    private String oldData = "";
    /**
     * Target file of the most recent camera launch, read again in the launcher callback.
     */
    private File saveFile;
    /**
     * Photo button of the most recent camera launch, relabelled when the photo succeeds.
     */
    private Button button;

    @SuppressLint("NonConstantResourceId")
    private void takePhoto(Context context) {
        try {
            // The file depends on the photo_mark and photo_position that onClick has just put into
            // mBundle.
            saveFile = PhotoModel.getPhotoFile(mBundle);
            Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri;
            //版本判断
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent_camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                imageUri = Uri.fromFile(saveFile);
            }
            // With EXTRA_OUTPUT the camera app saves the image to saveFile instead of returning a
            // thumbnail.
            intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            launcher.launch(intent_camera);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches the STARTED state.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Cancelled or failed captures are ignored, so the button label and database
                    // stay unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        LogModel.i(TAG, "0x10");
                        try {
                            // A compression failure is only logged; the photo path is still stored
                            // below.
                            BitmapModel.compressBitmap(saveFile.getPath());
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                        }
                        try {
                            button.setText(getString(R.string.photo_completed));
                            // upPhoto reads save_path together with the row's bad_coder and photo
                            // keys already in mBundle.
                            mBundle.putString("save_path", saveFile.getPath());
                            LogModel.i(TAG, "mBundle:" + mBundle.toString());
                            ProjectCheckData.upPhoto(ProjectServiceActivity.this, mBundle);
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                    }
                }
            });

    /**
     * Shows a focusable multi-select popup of units anchored to the row's duty_unit button and,
     * when it closes, stores the joined two-character codes of the checked entries in the row.
     */
    private void setPopupUtils(Button button, Bundle callBackBundle) {
        View myView = LayoutInflater.from(this).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        // Option list built by PopupWindowModel from the current mBundle.
        List<CheckedEntity> list = PopupWindowModel.getList(mBundle);
        CheckBoxAdapter boxAdapter = new CheckBoxAdapter(ProjectServiceActivity.this, list);
        lv_popup.setAdapter(boxAdapter);
        // Width is a fixed 800 pixels; the height wraps the list.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        // Outside touches dismiss the popup, and the dismiss listener below then reads whatever
        // was checked.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));
        // The negative vertical offset draws the popup 500 pixels up from the button's lower edge.
        mPopWindow.showAsDropDown(button, 0, -500);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                    StringBuilder sb = new StringBuilder();
                    for (String id : checkBoxIDList) {
                        LogModel.i(TAG, id);
                        // Only the first two characters of each checked ID are kept; IDs 01Design
                        // and 03Install give 01,03, and an ID shorter than two characters throws.
                        sb.append(id.substring(0, 2)).append(",");
                    }
                    String s = sb.toString();
                    // Drops the trailing comma; with nothing checked the string is empty,
                    // substring throws, and the catch shows the error while the button keeps its
                    // old text.
                    String value = s.substring(0, s.length() - 1);
                    LogModel.i(TAG, "PopupUtil：" + s);
                    button.setText(value);
                    // The value is read back from the button, so the row holds exactly what is
                    // displayed.
                    String duty_unit = button.getText().toString();
                    int position = callBackBundle.getInt("item_position");
                    ProjectChildEntity entity = entityList.get(position);
                    entity.setDuty_unit(duty_unit);
                    entityList.set(position, entity);
                    adapter.notifyData(position, entity);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            childHandler.sendMessage(childHandler.obtainMessage(3));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks up the row's decimal rule and limits by mfg, pre_date, kind and bad_coder, warns when
     * the decimal count differs, and returns true only when a present limit is exceeded; false
     * when data is empty or no row matches.
     */
    private boolean upData(Context context, Bundle bundle) {
        SQLiteDatabase db;
        Cursor cursor = null;
        String mfg = bundle.getString("mfg");
        String pre_date = bundle.getString("pre_date");
        String kind = bundle.getString("kind");
        String bad_coder = bundle.getString("bad_coder");
        String data = bundle.getString("data_value");
        String check_time = FormatModel.dataFormat(0);
        boolean has_focus = bundle.getBoolean("has_focus", true);
        LogModel.i(TAG, data + "," + has_focus);
        boolean isN = false;
        try {
            db = UpDbHelper.getDBHelper(context).openLink();
            LogModel.i(TAG, "data:" + data);
            //判断数据位数
            if (data != null && data.length() != 0) {
                String sel = "select * from  'check_table_01'" +
                        "where mfg=? " +
                        " and pre_date=? and kind=?" +
                        " and bad_coder=?";
                // part and main_item are not in this filter; only the first matching row's rules
                // are used.
                cursor = db.rawQuery(sel, new String[]{mfg, pre_date, kind, bad_coder});
                if (cursor.moveToFirst()) {
                    int index_regular = cursor.getColumnIndex("regular");
                    int index_limit_lower = cursor.getColumnIndex("limit_lower");
                    int index_limit_upper = cursor.getColumnIndex("limit_upper");
                    String regular = cursor.getString(index_regular);
                    String limit_lower = cursor.getString(index_limit_lower);
                    String limit_upper = cursor.getString(index_limit_upper);
                    LogModel.i(TAG, limit_lower + "," + limit_upper + "," + regular);
                    //判断位数是否符合规定
                    if (regular != null && regular.length() != 0) {
                        int g = NumberModel.getDecimals(data);
                        int r = Integer.parseInt(regular);
                        LogModel.i(TAG, g + "," + r);
                        // A decimal mismatch only shows a toast and does not change the result, so
                        // the value is still judged by the limits.
                        if (r != g) {
                            if ("0".equals(regular)) {
                                handler.sendMessage(handler.obtainMessage(90,
                                        "填写数据位数不符合要求，请保留整数"));
                            } else {
                                handler.sendMessage(handler.obtainMessage(90,
                                        "填写数据位数不符合要求，请保留" + regular + "位小数"));
                            }
                        }
                    }
                    //判断上下限
                    if (limit_lower != null && limit_lower.length() > 0 &&
                            limit_upper != null && limit_upper.length() > 0) {
                        if (Double.parseDouble(limit_lower) > Double.parseDouble(data) ||
                                Double.parseDouble(limit_upper) < Double.parseDouble(data)) {
                            isN = true;

                        }
                    } else {
                        if (limit_lower != null && limit_lower.length() > 0) {
                            if (Double.parseDouble(limit_lower) > Double.parseDouble(data)) {
                                isN = true;

                            }
                        }
                        if (limit_upper != null && limit_upper.length() > 0) {
                            if (Double.parseDouble(limit_upper) < Double.parseDouble(data)) {
                                isN = true;
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return isN;
    }

    /**
     * Runs on the worker thread: writes every adapter row's values to check_table_01, rejudges
     * rows against their limits, shows any decimal warnings together, then asks the main handler
     * to return the result and finish.
     */
    private void save(Context context) {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            SQLiteDatabase db = UpDbHelper.getDBHelper(context).openLink();
            LogModel.i(TAG, "save");
            // One timestamp is taken before the loop and shared by every row written in this save.
            String check_time = FormatModel.dataFormat(0);
            LogModel.i(TAG, "adapter" + adapter.getCount());
            StringBuilder sb = new StringBuilder();
            // Rows come from the adapter, so in-memory edits made through onClick are what gets
            // written.
            for (int i = 0; i < adapter.getCount(); i++) {
                String second_judge;
                ProjectChildEntity entity = adapter.getEntity(i);
                String bad_coder = "" + entity.getBad_coder();
                // Null fields become empty strings so the update never binds a null argument.
                second_judge = entity.getSecond_judge() == null ? "" : entity.getSecond_judge();
                String data = entity.getData() == null ? "" : entity.getData();
                String remark = entity.getRemark() == null ? "" : entity.getRemark();
                String duty_unit = entity.getDuty_unit() == null ? "" : entity.getDuty_unit();
                LogModel.i(TAG, second_judge + "," + bad_coder + "," + data);
                String sql_up = "update 'check_table_01' " +
                        "set data=?, " +
                        "check_time=?, " +
                        "second_judge=?, " +
                        "remark=?," +
                        "duty_unit=? " +
                        "where mfg=? " +
                        " and pre_date=? and kind=?" +
                        " and bad_coder=?";
                // Stores the values as shown in the list, including the judgement chosen by hand.
                db.execSQL(sql_up, new String[]{
                        data,
                        check_time,
                        second_judge,
                        remark,
                        duty_unit,
                        mfg,
                        pre_date,
                        kind,
                        bad_coder});
                Cursor cursor = null;
                try {
                    LogModel.i(TAG, "data:" + data);
                    //判断数据位数和选项
                    if (data.length() != 0) {
                        String sel = "select * from  'check_table_01'" +
                                "where mfg=? " +
                                " and pre_date=? and kind=?" +
                                " and bad_coder=?";
                        cursor = db.rawQuery(sel, new String[]{mfg, pre_date, kind, bad_coder});
                        if (cursor.moveToFirst()) {
                            int index_regular = cursor.getColumnIndex("regular");
                            int index_limit_lower = cursor.getColumnIndex("limit_lower");
                            int index_limit_upper = cursor.getColumnIndex("limit_upper");
                            String regular = cursor.getString(index_regular);
                            String limit_lower = cursor.getString(index_limit_lower);
                            String limit_upper = cursor.getString(index_limit_upper);
                            LogModel.i(TAG, "limit:" + limit_lower + "," + limit_upper + "," + regular);
                            //判断位数是否符合规定
                            if (regular != null && regular.length() != 0) {
                                int g = NumberModel.getDecimals(data);
                                int r = Integer.parseInt(regular);
                                LogModel.i(TAG, g + "," + r);
                                // Warnings are collected per row, prefixed with bad_coder and
                                // separated by newlines, instead of one toast per row.
                                if (r != g) {
                                    if ("0".equals(regular)) {
                                        sb.append(bad_coder).append("--填写数据位数不符合要求，请保留整数").append("\n");
                                    } else {
                                        sb.append(bad_coder).append("--填写数据位数不符合要求，请保留")
                                                .append(regular).append("位小数").append("\n");
                                    }
                                }
                            }
                            //判断上下限
                            boolean isN = false;
                            if (limit_lower != null && limit_lower.length() > 0 &&
                                    limit_upper != null && limit_upper.length() > 0) {
                                if (Double.parseDouble(limit_lower) > Double.parseDouble(data) ||
                                        Double.parseDouble(limit_upper) < Double.parseDouble(data)) {
                                    isN = true;
                                }
                            } else {
                                if (limit_lower != null && limit_lower.length() > 0) {
                                    if (Double.parseDouble(limit_lower) > Double.parseDouble(data)) {
                                        isN = true;
                                    }
                                }
                                if (limit_upper != null && limit_upper.length() > 0) {
                                    if (Double.parseDouble(limit_upper) < Double.parseDouble(data)) {
                                        isN = true;
                                    }
                                }
                            }
                            // When the row has at least one limit, the computed N or Y replaces
                            // the hand-picked judgement; rows without limits keep what the user
                            // chose.
                            if ((limit_upper != null && limit_upper.length() > 0) ||
                                    (limit_lower != null && limit_lower.length() > 0)) {
                                LogModel.i(TAG, "isN:" + isN);
                                if (isN) {
                                    sql_up = "update 'check_table_01'" +
                                            " set data=?," +
                                            "check_time=?, " +
                                            "second_judge=? " +
                                            "where mfg=? " +
                                            " and pre_date=? and kind=?" +
                                            " and bad_coder=?";
                                    db.execSQL(sql_up, new String[]{
                                            data,
                                            check_time,
                                            "N",
                                            mfg,
                                            pre_date,
                                            kind,
                                            bad_coder});
                                } else {
                                    sql_up = "update 'check_table_01'" +
                                            " set data=?," +
                                            "check_time=? ," +
                                            " second_judge=? " +
                                            "where mfg=? " +
                                            " and pre_date=? and kind=?" +
                                            " and bad_coder=?";
                                    db.execSQL(sql_up, new String[]{
                                            data,
                                            check_time,
                                            "Y",
                                            mfg,
                                            pre_date,
                                            kind,
                                            bad_coder});
                                }
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // One long toast lists every decimal warning; warnings do not stop the save or the
            // finish.
            if (sb.length() > 0) {
                handler.sendMessage(handler.obtainMessage(90, sb.toString()));
            }
            // Sent only when every row was written; an exception jumps to the catch, so the
            // activity stays open and rows written before the failure keep their new values.
            handler.sendMessage(handler.obtainMessage(11));
        } catch (Exception e) {

            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Closes the link and hides the dialog on both success and failure.
            UpDbHelper.getDBHelper(context).closeLink();
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Main-thread side of the message protocol used by the worker thread and the UI callbacks.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages arriving after finish() are ignored, which also stops a second 11 from
            // finishing twice.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 90:
                    // LogModel.getMsg turns the message's obj into the text shown in the long
                    // toast.
                    String text = LogModel.getMsg(msg);
                    ToastModel.makeLong(mContext, text).show();
                    break;
                case 61:
                    showProgressDialog("请等待");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 11:
                    // The result carries the whole mBundle under bundle, including the keys and
                    // values gathered while editing; the position read here is only logged.
                    Intent intent = new Intent();
                    intent.putExtra("bundle", mBundle);
                    int position = mBundle.getInt("result_position", 0);
                    LogModel.i(TAG, "position:" + position);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}

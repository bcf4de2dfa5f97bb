/*
 * Shows one inspection item's check rows and lets the user judge, annotate and photograph them. A
 * background looper thread, childHandler, loads rows through PartCheckData and PartCheckDataAdd
 * and builds adapters; the main-looper handler installs them and shows or hides progress dialogs
 * and toasts. The argument Bundle mBundle is the shared state: it carries the keys the queries use
 * (mfg, pre_date, kind, title), and each click callback writes the edited field into it before
 * calling a PartCheckData update. The camera and the added-row editor run as activities whose
 * results return through onActivityResult, which stores data and queues reloads. childHandler
 * exists only after initData runs initThread, and every click listener posts to it.
 */
package com.example.ytqcwork.fragment;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.activity.AddProjectWindow;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.PartCheckAdapter;
import com.example.ytqcwork.adapter.PartCheckAdapterAdd;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.PartCheckData;
import com.example.ytqcwork.data.PartCheckDataAdd;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogProgress;
import com.example.ytqcwork.widget.UserListView;

import java.util.List;

public class PartCheckFragment extends LazyFragment {

    private static final String TAG = "YT**PartCheckFragment";

    /**
     * lv_show holds the main rows (PartCheckAdapter); lv_add holds the added rows
     * (PartCheckAdapterAdd).
     */
    private UserListView lv_show;
    private TextView tv_title;
    private UserListView lv_add;

    private Bundle mBundle;
    /**
     * Backing list of lv_add; onItemClick indexes it by position, so it must be the list given to
     * the adapter currently shown.
     */
    private List<CheckItemEntity> entityAddList;

    /**
     * Used only by messages 63 and 64, separately from the progress dialog of 61 and 62.
     */
    private AlertDialog dialog;
    //子线程用于刷新
    private Handler childHandler;
    /**
     * Kept so onDestroy can quit its looper.
     */
    private HandlerThread handlerThread;
    /**
     * Last photo button tapped; onActivityResult relabels it when the capture succeeds.
     */
    private Button photoButton;


    @Override
    protected int getContentViewId() {
        return R.layout.fragment_part;
    }

    /**
     * Runs on the main looper and takes all UI work: 61 shows and 62 hides the progress dialog, 63
     * and 64 show and cancel a DialogProgress, and 90 toasts the text LogModel.getMsg extracts
     * from the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity is gone or finishing are dropped, so no
            // dialog or toast is shown for it.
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
                case 63:
                    dialog = new DialogProgress.Builder(mContext).setMessage(getString(R.string.please_wait)).create();
                    dialog.show();
                    break;
                case 64:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    @Override
    protected void initView(View view) {
        lv_show = view.findViewById(R.id.lv_show);
        tv_title = view.findViewById(R.id.tv_title);
        lv_add = view.findViewById(R.id.lv_add);
        Button bt_add = view.findViewById(R.id.bt_add);
        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message 21 makes the background thread run addNewList, which fills lv_add.
                childHandler.sendMessage(childHandler.obtainMessage(21));
            }
        });
        ImageView iv_save = view.findViewById(R.id.iv_save);
        // 现场状况 is a required catalog item: the save marks it done (message 31).
        iv_save.setVisibility(View.VISIBLE);
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childHandler.sendMessage(childHandler.obtainMessage(31));
            }
        });

        lv_add.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogModel.i(TAG, "position:" + position);
                CheckItemEntity entity = entityAddList.get(position);

                String flag = entity.getFlag();
                // The "" + prefix turns a null getter result into the string "null", so every key
                // gets a non-null string.
                mBundle.putString("flag", "" + flag);
                mBundle.putString("main_item", "" + entity.getMain_item());
                mBundle.putString("second_judge", "" + entity.getSecond_judge());
                mBundle.putString("bad_coder", "" + entity.getBad_coder());
                mBundle.putString("bad_item", "" + entity.getBad_item());
                mBundle.putString("data", "" + entity.getData());
                mBundle.putString("duty_unit", "" + entity.getData_unit());
                mBundle.putString("duty_grade", "" + entity.getDuty_grade());
                mBundle.putString("remark", "" + entity.getRemark());
                mBundle.putString("photo1", "" + entity.getPhoto1());
                mBundle.putString("photo2", "" + entity.getPhoto2());

                LogModel.i(TAG, "flag:" + flag);
                // The row is edited in AddProjectWindow; its answer (request 0x100) reloads lv_add.
                Intent intent = new Intent(mContext, AddProjectWindow.class);
                // The same mBundle is passed on, so the query keys travel with the row fields;
                // fields written for an earlier row stay in it until overwritten.
                intent.putExtra("bundle", mBundle);
                startActivityForResult(intent, 0x100);
            }
        });
    }

    @Override
    protected void initData() {
        // Arguments are required; a fragment created without them fails here with AssertionError.
        mBundle = getArguments();
        if (mBundle == null) {
            throw new AssertionError();
        }
        String title = mBundle.getString("title");
        if (title != null) {
            tv_title.setText(title);
        }

        // The thread must be started before message 11 is sent; 11 loads the main list.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(11));
    }


    /**
     * 创建子线程，后台加载
     */
    private void initThread() {
        // Background work runs on one looper thread, so messages 11, 12, 21, 22 and 31 are handled
        // strictly one at a time, in order. They are ignored once the activity is gone or
        // finishing.
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        //目前是独立handle
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // Returning false lets the Handler's own handleMessage run afterwards, which does
                // nothing for this plain Handler.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }

                switch (msg.what) {
                    case 11:
                        getMainList();
                        break;
                    case 12:
                        changeMainList();
                        break;
                    case 21:
                        addNewList();
                        break;
                    case 22:
                        getNewList();
                        break;
                    case 31:
                        setResult();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows the progress dialog, queries the main rows and builds the adapter off the main thread,
     * then posts only the setAdapter call to the main thread and keeps the dialog up for a time
     * that grows with the row count.
     */
    private synchronized void getMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            Context context = getActivity();
            List<CheckItemEntity> childEntityList = PartCheckData.getListMain(context, mBundle);
            LogModel.i(TAG, "childEntityList1:" + childEntityList.size());

            final PartCheckAdapter adapter = new PartCheckAdapter(getActivity(), mBundle, childEntityList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "getMainList");
                    lv_show.setAdapter(adapter);
                    // The click callback belongs to each adapter, so every newly built adapter
                    // must be wired again here.
                    disposeAdapter(adapter);
                }
            });

            // For example 9 rows give (9 + 1) * 130 = 1300 ms, and an empty list still waits 130
            // ms; while it sleeps, later messages such as 21 wait on the same thread.
            int time = (childEntityList.size() + 1) * 130;
            //挂起时间，等待数据加载完毕
            Thread.sleep(time);
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Runs also when the query throws, so the progress dialog is closed after the error
            // toast.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Same flow as getMainList, but the rows come from PartCheckData.changeList, which receives
     * mBundle after the first_judge popup has put first_item and first_judge into it.
     */
    private synchronized void changeMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(61));
            Context context = getActivity();
            List<CheckItemEntity> childEntityList = PartCheckData.changeList(context, mBundle);

            final PartCheckAdapter adapter = new PartCheckAdapter(getActivity(), mBundle, childEntityList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "changeMainList");
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                }
            });

            // Waits YTConstants.LOAD_TIME per row instead of the fixed 130 ms of getMainList.
            long time = (childEntityList.size() + 1) * YTConstants.LOAD_TIME;
            //挂起时间，等待数据加载完毕
            Thread.sleep(time);
            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Loads lv_add without a progress dialog; a failure is only logged, so the user gets no toast
     * and the previous list stays.
     */
    private void addNewList() {
        try {
            entityAddList = PartCheckDataAdd.getListAdd(mContext, mBundle);
            final PartCheckAdapterAdd adapterAdd = new PartCheckAdapterAdd(getActivity(), entityAddList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_add.setAdapter(adapterAdd);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }

    private void getNewList() {
        try {
            // The field and the adapter are replaced together, also when the result is empty
            // (e.g. the last added row was deleted), so a tap indexes the list that is shown.
            entityAddList = PartCheckDataAdd.getList(mContext, mBundle);
            final PartCheckAdapterAdd adapterAdd = new PartCheckAdapterAdd(getActivity(), entityAddList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_add.setAdapter(adapterAdd);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }


    /**
     * Marks the item as checked: sets score 0 and is_check "Y" on the up_check_item row whose
     * check_item equals the fragment title. execSQL reports no row count, so the save_ok toast
     * appears even when no row matched.
     */
    private void setResult() {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String sql_up = "update up_check_item set score=?,is_check=? where mfg=? and pre_date=? and kind=? and check_item=?";
            sql.execSQL(sql_up, new Object[]{0, "Y", mBundle.getString("mfg"), mBundle.getString("pre_date"),
                    mBundle.getString("kind"), mBundle.getString("title")});
            handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // closeLink pairs with openLink whether or not the update throws.
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogModel.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogModel.i(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops messages still queued for the background thread.
        handlerThread.quit();
    }

    /**
     * Routes each row control by view id. The row's bad_coder goes into mBundle first, so the
     * updates and the photo file that follow refer to that row.
     */
    private void disposeAdapter(final PartCheckAdapter adapter) {
        LogModel.i(TAG, "0002");
        adapter.setOnClickCallBack(new PartCheckAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view, Bundle callBackBundle) {
                String bad_coder = callBackBundle.getString("bad_coder");
                mBundle.putString("bad_coder", bad_coder);

                switch (view.getId()) {
                    case R.id.first_judge:
                        // The dismiss listener reads the chosen value back from the button's text,
                        // so the button's text when the popup closes is what gets stored.
                        final PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                        final String main_item = callBackBundle.getString("main_item");
                        LogModel.i(TAG, "main_item:" + main_item);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "first_judge");
                                String first_judge = ((Button) view).getText().toString();
                                mBundle.putString("first_item", main_item);
                                mBundle.putString("first_judge", first_judge);
                                LogModel.i(TAG, main_item + "," + first_judge);

                                // Message 12 rebuilds the whole main list through changeMainList.
                                childHandler.sendMessage(childHandler.obtainMessage(12, mBundle));
                            }
                        });
                        break;
                    case R.id.bt_photo1://第一张照片
                        LogModel.i(TAG, "bad_coder:" + bad_coder);
                        mBundle.putString("photo_mark", bad_coder);
                        // photo_position "01" or "02", together with photo_mark, goes to
                        // PhotoModel.getPhotoFile through mBundle and keeps a row's two photos
                        // apart.
                        mBundle.putString("photo_position", "01");
                        takePhoto(mContext);
                        // The button shows completed once the photo's result arrives.
                        photoButton = (Button) view;
                        break;
                    case R.id.bt_photo2://第二张照片
                        LogModel.i(TAG, "bad_coder:" + bad_coder);
                        mBundle.putString("photo_mark", bad_coder);
                        mBundle.putString("photo_position", "02");
                        takePhoto(mContext);
                        photoButton = (Button) view;
                        break;
                    case R.id.second_judge:
                        final PopupWindow popupWindow2 = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                        popupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "second_judge");
                                String second_value = ((Button) view).getText().toString();
                                LogModel.i(TAG, "second_value:" + second_value);
                                mBundle.putString("second_value", second_value);
                                // Stored as soon as the popup closes; only "N" refreshes the row
                                // at second_position, other values leave the shown row as it is.
                                PartCheckData.upSecondJudge(mContext, mBundle);
                                if ("N".equals(second_value)) {
                                    int position = callBackBundle.getInt("second_position");
                                    adapter.notifyPositionChange(lv_show, position);
                                }
                            }
                        });
                        break;
                    case R.id.duty_unit:
                        // Multi-select popup; the choice is stored when it closes.
                        setPopupUtils((Button) view);
                        break;
                    case R.id.et_remark:
                        //数据存储
                        mBundle.putString("remark_value", callBackBundle.getString("remark_value"));
                        // Stored at once from the value the adapter passes in callBackBundle.
                        PartCheckData.upRemark(mContext, mBundle);
                        break;
                    case R.id.et_data:
                        //数据存储
                        mBundle.putString("data_value", callBackBundle.getString("data_value"));
                        PartCheckData.upData(mContext, mBundle);
                        break;
                    // Same popup pattern as the judge buttons, with the grade list.
                    case R.id.duty_grade:
                        final PopupWindow popupWindow3 = PopupWindowModel.setPopupGrade(mContext, (Button) view);
                        popupWindow3.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LogModel.i(TAG, "duty_grade");
                                String duty_grade = ((Button) view).getText().toString();
                                LogModel.i(TAG, "duty_grade:" + duty_grade);
                                mBundle.putString("duty_grade", duty_grade);
                                PartCheckData.upDutyGrade(mContext, mBundle);
                            }
                        });
                        break;
                }
            }
        });
    }


    private void takePhoto(Context context) {
        try {

            // Assigned before the camera starts and read again in onActivityResult, so it names
            // the file the capture is written to.
            saveFile = PhotoModel.getPhotoFile(mBundle);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The result comes back as request 0x10 in onActivityResult.
            startActivityForResult(intent, 0x10);

        } catch (Exception e) {
            LogModel.printLog(TAG,e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 0x10:
                if (resultCode == RESULT_OK) {
                    LogModel.i(TAG,"0x10");
                    //压缩图片
                    try {
                        // A failed compression is only logged; the path is still stored below.
                        BitmapModel.compressBitmap(saveFile.getPath());
                    } catch (Exception e) {
                        LogModel.printLog(TAG,e);
                    }

                    // save_path, together with photo_mark and photo_position set before capture,
                    // tells upPhoto what to record.
                    mBundle.putString("save_path", saveFile.getPath());
                    LogModel.i(TAG,"mBundle:"+mBundle.toString());
                    PartCheckData.upPhoto(mContext, mBundle);
                    // Recreated while the camera was open: the button is gone, the reloaded list
                    // shows the stored photo.
                    if (photoButton != null) {
                        photoButton.setText(getString(R.string.photo_completed));
                    } else {
                        childHandler.sendMessage(childHandler.obtainMessage(11));
                    }
                }
                break;
            case 0x100:
                if (resultCode == RESULT_OK) {
                    LogModel.i(TAG,"0x100");
                    //刷新lv_add
                    childHandler.sendMessage(childHandler.obtainMessage(22));

                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows a checkbox list built from PopupWindowModel.getList(mBundle) below the button and,
     * when it closes, stores the checked ids as the duty unit.
     */
    private void setPopupUtils(final Button button) {
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        //查询数据

        List<CheckedEntity> list = PopupWindowModel.getList(mBundle);

        final CheckBoxAdapter boxAdapter = new CheckBoxAdapter(mContext, list);
        lv_popup.setAdapter(boxAdapter);
        // Fixed width of 800 pixels; the height wraps the list.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        // With focus and outside touches enabled, a tap outside dismisses the popup and so
        // triggers the save below.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));
        //显示位置
        mPopWindow.showAsDropDown(button, 0, -100);

        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();

                    StringBuilder sb = new StringBuilder();
                    for (String s : checkBoxIDList) {
                        LogModel.i(TAG, s);
                        // Only the first two characters of each id are kept: checked ids "01A" and
                        // "03B" build "01,03,". An id shorter than two characters throws and is
                        // caught below.
                        sb.append(s.substring(0, 2)).append(",");
                    }

                    String s = sb.toString();
                    // Drops the trailing comma, giving "01,03". With nothing checked s is empty,
                    // substring(0, -1) throws, and the catch leaves the button and the stored duty
                    // unit unchanged.
                    String temp = s.substring(0, s.length() - 1);

                    LogModel.i(TAG,"PopupUtil："+s);

                    button.setText(temp);
                    LogModel.i(TAG, "duty_unit");
                    // Reads back the text just set, so the stored value equals temp.
                    String duty_unit = button.getText().toString();
                    LogModel.i(TAG, "duty_unit:" + duty_unit);
                    mBundle.putString("duty_unit", duty_unit);
                    PartCheckData.upDutyUnit(mContext, mBundle);
                } catch (Exception e) {
                    LogModel.printLog(TAG,e);
                }
            }
        });
    }
}

/*
 * Lists remedy project rows for the record described by the fragment arguments, and lets the user
 * edit each row's duty unit, state and two photos. The arguments Bundle is kept in the bundle
 * field as shared state: row callbacks write code and position into it, each editor adds its own
 * value, and the RemedyData or PhotoModel call then reads it. A HandlerThread worker handles
 * message 1 (load the list) and message 2 (RemedyData.setResult). The main-thread handler shows
 * and hides a wait dialog and shows toasts. Saving runs on the save icon, on every pause, and
 * after a load that finds no rows.
 */
package com.example.ytqcwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.activity.AddRemedyActivity;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.RemedyProjectAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.RemedyData;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.RemedyProjectEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.List;

public class RemedyProject12Fragment extends LazyFragment {
    private static final String TAG = "YT**RemedyProject12Fragment";

    private ImageView iv_save;
    private HandlerThread handlerThread;
    private Handler childHandler;
    private ListView lv_show;
    private RemedyProjectAdapter remedyProjectAdapter;
    /**
     * These are the fragment arguments themselves, changed in place. Keys such as code, position,
     * photo_mark, photo_position, save_path, state and unit are overwritten on each edit, so every
     * write uses the most recently tapped row.
     */
    private Bundle bundle;

    private Button button;


    /**
     * Read from the arguments and only logged here.
     */
    private String qc_type;
    private Button bt_add1;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_remedy_project;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        lv_show = view.findViewById(R.id.lv_show);

        iv_save = view.findViewById(R.id.iv_save);
        iv_save.setVisibility(View.VISIBLE);

        bt_add1 = view.findViewById(R.id.bt_add1);
        bt_add1.setVisibility(View.VISIBLE);

        initListener();
    }

    /**
     * The save click relies on childHandler, which initThread creates during initData.
     */
    private void initListener() {
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        });

        bt_add1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddRemedyActivity.class);
                // Passes the same shared Bundle, including keys left behind by earlier edits.
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Both jobs run on one looper, so a load and a save never overlap and run in the order
        // they were queued.
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        showInfo();
                        break;
                    case 2:
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            RemedyData.setResult(mContext, bundle);
                            Thread.sleep(10);
                            // getString needs the fragment to be attached, so the success toast is
                            // skipped once it is detached. The dialog is still closed in finally.
                            if (isAdded())
                                handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                }
                return false;
            }
        });
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getArguments();// 得到从activity传来的数据
        if (bundle == null) throw new AssertionError();
        String user = bundle.getString("user");
        String mfg = bundle.getString("mfg");
        String title = bundle.getString("title");
        if (title != null && title.length() > 0)
            setTitle(title);
        qc_type = bundle.getString("qc_type");
        LogModel.i(TAG, user + "," + mfg);
        initThread();
    }

    private void showInfo() {
        // Called on the worker for message 1, so it sends its own 61/62 pair around the load.
        handler.sendMessage(handler.obtainMessage(61));
        try {
            List<RemedyProjectEntity> entityList = RemedyData.getList(mContext, bundle);
            // An empty, non-null list queues a save. That save runs on this same worker after
            // showInfo returns.
            if (entityList != null && entityList.size() == 0) {
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
            remedyProjectAdapter = new RemedyProjectAdapter(mContext, entityList);
            // Setting the adapter and wiring its callbacks are posted to the main thread, which
            // owns lv_show.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_show.setAdapter(remedyProjectAdapter);
                    disposeAdapter(remedyProjectAdapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    private void disposeAdapter(RemedyProjectAdapter adapter) {
        adapter.setOnClickCallBack(new RemedyProjectAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view, Bundle callBackBundle) {
                // Code and position are stored before the switch, so every branch, including the
                // popup dismiss handlers that run later, works on this row.
                String code = callBackBundle.getString("code");
                int position = callBackBundle.getInt("position");
                bundle.putInt("position", position);
                bundle.putString("code", code);

                LogModel.i(TAG, position + "," + code);

                switch (view.getId()) {
                    case R.id.duty_unit:
                        setPopupUtils(mContext, (Button) view);
                        break;
                    case R.id.bt_photo1:
                        bundle.putString("photo_mark", code);
                        bundle.putString("photo_position", "01");
                        // The tapped button and saveFile are kept in fields so onActivityResult
                        // can update them (saveFile also in the saved state). Only the latest tap
                        // is remembered.
                        button = (Button) view;
                        takePhoto(mContext);
                        break;

                    case R.id.bt_photo2:
                        bundle.putString("photo_mark", code);
                        bundle.putString("photo_position", "02");
                        button = (Button) view;
                        takePhoto(mContext);
                        break;
                    case R.id.sp_state:
                        // When the judge popup closes, the state is taken from the button text.
                        // notifyPositionChange refreshes the row from the bundle, and upState
                        // stores it.
                        PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {

                                LogModel.i(TAG, "001");
                                String value = ((Button) view).getText().toString();
                                LogModel.i(TAG, "value:" + value);
                                bundle.putString("state", value);
                                adapter.notifyPositionChange(lv_show, bundle);
                                RemedyData.upState(mContext, bundle);
                            }
                        });
                        break;
                }
            }
        });
    }

    private void takePhoto(Context context) {
        try {
            // Assigned before the camera starts so onActivityResult knows where the picture was
            // written. PhotoModel builds it from the bundle, which has just received photo_mark
            // and photo_position.
            saveFile = PhotoModel.getPhotoFile(bundle);
            Uri photoUri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or any other request code, changes nothing here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            LogModel.i(TAG, "0x01");
            try {
                // A compression failure is only logged. The saved path and button text are still
                // updated.
                BitmapModel.compressBitmap(saveFile.getPath());
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // save_path must be in the bundle before upPhoto reads it.
            bundle.putString("save_path", saveFile.getPath());

            RemedyData.upPhoto(mContext, bundle);
            // Recreated while the camera was open: the button is gone, the reloaded list shows
            // the stored photo.
            if (button != null) {
                button.setText(getString(R.string.photo_completed));
            } else {
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPopupUtils(Context context, final Button button) {
        View myView = LayoutInflater.from(context).inflate(R.layout.layout_popup_utils, null);
        final ListView lv_popup = myView.findViewById(R.id.lv_popup);
        // PopupWindowModel builds the tick list from the bundle.
        List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        LogModel.i(TAG, "qc_type:" + qc_type);

        final CheckBoxAdapter boxAdapter = new CheckBoxAdapter(context, list);
        lv_popup.setAdapter(boxAdapter);

        final PopupWindow mPopWindow;
        // 800 pixels wide with its height fitted to the list, and shown 100 pixels higher than the
        // normal drop-down position under the button.
        mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);// 取得焦点
        // 注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色 否则是不起作用的
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));    //要为popWindow设置一个背景才有效

        //设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        mPopWindow.showAsDropDown(button, 0, -100);

        //设置popupWindow消失事件
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                    StringBuilder builder = new StringBuilder();
                    for (String id :
                            checkBoxIDList) {
                        LogModel.i(TAG, id);
                        // Only the first two characters of each ticked id are kept. For example,
                        // ids "ABcd" and "EFgh" give "AB,EF,", which is trimmed to "AB,EF".
                        builder.append(id.substring(0, 2)).append(",");
                    }
                    String r = builder.toString();
                    // With no ticks, r is empty and substring(0, -1) throws. The catch below logs
                    // it, leaving the button text and the stored unit unchanged. An id shorter
                    // than two characters ends the same way at substring(0, 2).
                    String temp = r.substring(0, r.length() - 1);
                    LogModel.i(TAG, "PopupUtil：" + r);
                    button.setText(temp);
                    bundle.putString("unit", temp);
                    RemedyData.upUnit(mContext, bundle);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Queues a save on the worker each time the fragment pauses.
        childHandler.sendMessage(childHandler.obtainMessage(2));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper started in initThread.
        handlerThread.quit();
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dialog and toast calls need an attached fragment and a live activity, so messages
            // arriving later are dropped.
            if (getActivity() == null || getActivity().isFinishing()) return;
            if (!isAdded()) return;
            // Any failure in the dialog helpers is logged rather than thrown on the main thread.
            try {
                switch (msg.what) {
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
        }
    };
}

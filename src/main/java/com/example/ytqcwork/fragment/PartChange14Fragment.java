/*
 * Shows the part-change rows for the item named in the argument bundle, lets the user photograph
 * each row in two slots, and saves the whole sheet. A worker HandlerThread handles message 1 to
 * load the list and 2 to call PartChangeData.setResult. It reports to the main handler with 61 and
 * 62 to show and hide the progress dialog and 90 to toast a text. A row click records that row's
 * code, button and button id, then launches the camera. onActivityResult uses them to write photo1
 * or photo2 for that row, so they are also written to and restored from the saved instance state.
 */
package com.example.ytqcwork.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.PartChangeAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.PartChangeData;
import com.example.ytqcwork.entity.PartChangeEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 零件更换
 */
public class PartChange14Fragment extends LazyFragment {
    private static final String TAG = "YT**PartChange14Fragment";

    /**
     * The fragment arguments, passed to every PartChangeData call and to the adapter.
     */
    private Bundle bundle;
    /**
     * Read from the arguments; both go into each photo file name, and mfg also keys the photo
     * update.
     */
    private String user, mfg;
    private String projectCode;
    private ListView lv_show;

    /**
     * Button of the last clicked photo slot; null after recreation, when only projectCode and
     * photoId are restored.
     */
    private Button bt_photo;
    private int photoId;


    private Handler childHandler;
    private HandlerThread handlerThread;

    //主线程处理进度框和提示
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages can still arrive after the activity is finishing, so they are dropped
            // rather than touching its views.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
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
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_part_change;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera was open (LazyFragment brings the photo's path back): the
        // capture's row and button come back too.
        if (savedInstanceState != null && savedInstanceState.containsKey("save_file")) {
            projectCode = savedInstanceState.getString("project_code");
            photoId = savedInstanceState.getInt("photo_id");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The row state is written only while a capture file is set, which is when a camera result
        // can still come back.
        if (saveFile != null) {
            outState.putString("project_code", projectCode);
            outState.putInt("photo_id", photoId);
        }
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
                // Saving runs on the worker: message 2 calls PartChangeData.setResult with the
                // argument bundle.
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        });
    }

    //================================多线程===================================================

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                // Every case runs on the worker thread, one message at a time in arrival order.
                switch (message.what) {
                    case 1:
                        //每次子线程获取UI数据时，都要先在主线程等待
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            LogModel.i(TAG, "time001");
                            showInfo();
                            LogModel.i(TAG, "time002");

                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                    case 2:
                        //每次子线程获取UI数据时，都要先在主线程等待
                        handler.sendMessage(handler.obtainMessage(61));
                        try {

                            PartChangeData.setResult(mContext,bundle);


                            handler.sendMessage(handler.obtainMessage(90,getString(R.string.save_ok)));
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The first load is queued as soon as the worker exists.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void initData() {
        bundle = getArguments();
        // Arguments are required; without them initData fails at once with AssertionError.
        if (bundle == null) {
            throw new AssertionError();
        }
        user = bundle.getString("user");
        mfg = bundle.getString("mfg");
        LogModel.i(TAG, user + "," + mfg);

        String title = bundle.getString("title");
        // The title is changed only when a non-empty one was passed.
        if (title != null && title.length() > 0) {
            setTitle(title);
        }

        //初始化线程
        initThread();
    }

    /**
     * Runs on the worker: loads the rows, builds the adapter here and posts only setAdapter to the
     * main thread. An empty, non-null list queues message 2, so setResult runs right after this
     * load; a null list goes straight to the adapter.
     */
    private void showInfo() {

        final List<PartChangeEntity> partChangeEntityList = PartChangeData.getList(mContext,bundle);

        if (partChangeEntityList != null && partChangeEntityList.size() == 0){
            childHandler.sendMessage(childHandler.obtainMessage(2));
        }

        final PartChangeAdapter partChangeAdapter = new PartChangeAdapter(mContext, partChangeEntityList,bundle, new PartChangeAdapter.ClickCallBack() {
            @Override
            public void onClick(View view, String code) {
                // projectCode, bt_photo and its id remember the last clicked row. takePhoto builds
                // the file name from projectCode, and onActivityResult writes the result to that
                // row and button.
                projectCode = code;
                bt_photo = (Button) view;
                photoId = view.getId();
                // Only the two photo buttons start a capture; 01 or 02 becomes the photo index in
                // the file name.
                switch (view.getId()) {
                    case R.id.bt_photo1:
                        takePhoto("01", mContext);
                        break;
                    case R.id.bt_photo2:
                        takePhoto("02", mContext);
                        break;
                }
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                lv_show.setAdapter(partChangeAdapter);
            }
        });
    }

//====================================拍照===================================================

    private void takePhoto(String photoIndex, Context context) {

        try {
            // Photos go to a picture folder inside the app's external cache directory, created on
            // first use.
            String savePath = context.getExternalCacheDir() + "/picture/";
            File dir = new File(savePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A timestamp down to the second keeps repeat photos of one row apart; for example
            // user u, code C7, mfg M1, slot 01 gives u_04_C7_M1_01_ followed by 14 digits and
            // .jpg.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = simpleDateFormat.format(new Date());
            //文件名
            String fileName = user + "_04_" + projectCode + "_" + mfg + "_" + photoIndex + "_" + date + ".jpg";
            LogModel.i(TAG, "filename:" + fileName);
            saveFile = new File(dir, fileName);

            // The camera app writes the full-size image to the Uri given as EXTRA_OUTPUT instead
            // of returning it in the result Intent.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //临时读
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            //保存路径
            intent.putExtra("save_path", saveFile.getPath());
            // Request code 1 is what onActivityResult checks. saveFile, projectCode and photoId
            // must still hold this capture's values when the result returns (they are kept in
            // the saved state).
            startActivityForResult(intent, 1);

        } catch (Exception ex) {
            // Failing to create the file or to start the camera is logged and toasted.
            LogModel.printLog(TAG, ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                LogModel.i(TAG, "0x01");
                try {
                    // The photo is compressed in place; if that fails it is only logged and the
                    // path is still stored.
                    BitmapModel.compressBitmap(saveFile.getPath());
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
                // mfg and code identify the row; the one photo column added below is picked by the
                // button that started the capture.
                ContentValues cv = new ContentValues();
                cv.put("mfg",mfg);
                cv.put("code",projectCode);
                switch (photoId) {
                    case R.id.bt_photo1:
                        cv.put("photo1", saveFile.getPath());
                        PartChangeData.upPhoto1(getActivity(), cv);
                        break;
                    case R.id.bt_photo2:
                        cv.put("photo2", saveFile.getPath());
                        PartChangeData.upPhoto2(getActivity(), cv);
                        break;
                }
                //设置完成拍照
                // Recreated while the camera was open: the button is gone, the reloaded list
                // shows the stored photo.
                if (bt_photo != null) {
                    bt_photo.setText("完成拍照");
                } else {
                    childHandler.sendMessage(childHandler.obtainMessage(1));
                }
            }
            // super is called only for request code 1.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; messages still queued are discarded.
        handlerThread.quit();
    }

}

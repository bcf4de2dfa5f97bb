/*
 * Shows a list of PCBEntity rows loaded through PCBData for the item described by the fragment's
 * arguments, and writes each row edit back as it happens. Data work runs on a background
 * HandlerThread whose handler takes message 11 to reload the list and 2 to save the whole result.
 * That thread reports back to a main-thread handler with 61 to show the progress dialog, 62 to
 * hide it and 90 to toast a text. The argument bundle mBundle is shared, mutable state: each row
 * click writes the row's mark_code and its new value into it before calling PCBData. A photo
 * capture leaves through the camera app and returns in onActivityResult, so saveFile and button
 * must survive that round trip.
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
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.PCBAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.PCBData;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.PCBEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.List;

public  class PCBFragment extends LazyFragment {

    private static final String TAG = "YT**PCBFragment";
    /**
     * The bundle from getArguments(), reused as the parameter bundle for every PCBData call, so
     * keys put here by one click remain for later calls.
     */
    private Bundle mBundle;
    private ListView lv_show;
    /**
     * Stays null until initThread runs from initData; the save icon and the reload paths post to
     * it.
     */
    private Handler childHandler;
    private HandlerThread  handlerThread;

    /**
     * Photo button of the capture in progress, which onActivityResult relabels; it is null after
     * recreation, and then the list is reloaded instead.
     */
    private Button button;

    //主线程处理进度框和提示
    final Handler handler = new Handler(Looper.getMainLooper()) {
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
                    showProgressDialog("请等待");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    // Senders pass the text as the message object, for example obtainMessage(90,
                    // e.toString()).
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_pcb;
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
                // Saving runs off the main thread: message 2 makes the worker call
                // PCBData.setResult with mBundle.
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();

        mBundle = getArguments();
        // Arguments are required; without them initData fails at once with AssertionError.
        if (mBundle == null) {
            throw new AssertionError();
        }

        //得到传值
        String title = mBundle.getString("title");
        // The title is changed only when a non-empty one was passed.
        if (title != null && title.length() > 0 ){
            setTitle(title);
        }

        // The worker must exist before the first load (message 11) is queued, since childHandler
        // is created in initThread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(11));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initThread() {
        handlerThread = new HandlerThread("part");
        handlerThread.start();
        // Every case below runs on the worker thread, one message at a time in arrival order.
        childHandler = new Handler(handlerThread.getLooper(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        // Work queued after the activity starts finishing is skipped.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return false;
                        }
                        switch (msg.what) {
                            case 11:
                                getMainList();
                                break;
                            case 2:
                                // The progress dialog is shown before setResult, and the finally
                                // block hides it after either a success toast or an error toast.
                                handler.sendMessage(handler.obtainMessage(61));

                                try {
                                    PCBData.setResult(mContext,mBundle);
                                    handler.sendMessage(handler.obtainMessage(90,getString(R.string.save_ok)));
                                } catch (Exception e) {
                                    LogModel.printLog(TAG, e);
                                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                                } finally {
                                    handler.sendMessage(handler.obtainMessage(62));
                                }
                                break;
                        }
                        return false;
                    }
                });

    }

    /**
     * Runs on the worker: reads all rows through PCBData.getList and builds the adapter here, then
     * posts only the view work to the main thread, because views may be touched only there.
     */
    private synchronized void getMainList() {
        try {
            handler.sendMessage(handler.obtainMessage(61));

            Context context = getActivity();
            final List<PCBEntity> entityList = PCBData.getList(context,mBundle);
            LogModel.i(TAG, "childEntityList1:" + entityList.size());

            final PCBAdapter adapter = new PCBAdapter(getActivity(), entityList);
            // disposeAdapter runs after setAdapter on the main thread, so row clicks are wired to
            // the adapter that is actually shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogModel.i(TAG, "getMainList");
                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                }
            });

            // The dialog stays up for LOAD_TIME milliseconds per row plus one, while the posted
            // setAdapter runs; for example 4 rows wait 5 × LOAD_TIME.
            long time = YTConstants.LOAD_TIME * (entityList.size() + 1);
            Thread.sleep(time);
            handler.sendMessage(handler.obtainMessage(62));

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            // Also reached when getList throws, so the dialog never stays up after a failed load.
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Routes every row click by the clicked view's id; the row's mark_code is copied into mBundle
     * first, so each PCBData call below targets that row.
     */
    private void disposeAdapter(final PCBAdapter adapter) {
        LogModel.i(TAG, "0002");
        //对adapter点击事件进行处理
        adapter.setClickCallBack(new PCBAdapter.ClickCallBack() {
            @Override
            public void onClick(final View view, Bundle bundle) {
                //获取值
                String code = bundle.getString("mark_code");
                int position = bundle.getInt("position");
                mBundle.putString("mark_code",code);

                switch (view.getId()) {
                    // Opens the multi-select popup; the choice is stored when the popup is
                    // dismissed.
                    case R.id.duty_unit:
                        setPopupUtils((Button)view,mBundle);
                        break;
                    // The two photo buttons differ only in photo_position, 01 or 02, passed along
                    // in mBundle; button remembers which view to relabel once the capture returns.
                    case R.id.bt_photo1:
                        mBundle.putString("photo_mark",code);
                        mBundle.putString("photo_position","01");
                        button = (Button) view;
                        takePhoto(mContext,mBundle);
                        break;
                    case R.id.bt_photo2:
                        mBundle.putString("photo_mark",code);
                        mBundle.putString("photo_position","02");
                        button = (Button) view;
                        takePhoto(mContext,mBundle);
                        break;
                    case R.id.sp_result:
                        //选择PopupUtil
                        PopupWindow popupWindow = PopupWindowModel.setPopupResult(mContext, (Button)view);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                String result = ((Button)view).getText().toString();
                                mBundle.putString("result",result);
                                PCBData.upResult(mContext,mBundle);
                                childHandler.sendMessage(childHandler.obtainMessage(11));
                            }
                        });
                        break;
                    case R.id.et_site:
                        // Site and remark come already filled in the callback bundle and are
                        // stored at once, without a reload.
                        String site = bundle.getString("site_value");
                        mBundle.putString("site_value",site);
                        PCBData.upSite(mContext,mBundle);
                        break;
                    case R.id.et_remark:
                        String remark = bundle.getString("remark_value");
                        mBundle.putString("remark_value",remark);
                        PCBData.upRemark(mContext,mBundle);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper; messages still queued are discarded.
        handlerThread.quit();
    }
    //拍照
    private void takePhoto(Context context,Bundle bundle) {
        try {

            //参数设置
            saveFile = PhotoModel.getPhotoFile(bundle);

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
            // Request code 16 is the value onActivityResult checks. saveFile (kept in the saved
            // state) and button must still refer to this capture when the result arrives.
            startActivityForResult(intent,16);

        } catch (Exception ex) {
            // Failing to build the file or to start the camera is logged and toasted.
            LogModel.printLog(TAG, ex);
            handler.sendMessage(handler.obtainMessage(90, ex.toString()));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case 16:
                if (resultCode == Activity.RESULT_OK){
                    LogModel.i(TAG,"0x10");
                    try {
                        // The photo is compressed in place; if that fails it is only logged and
                        // the path is still stored.
                        BitmapModel.compressBitmap(saveFile.getPath());
                    } catch (Exception e) {
                        LogModel.printLog(TAG, e);
                    }
                    //保存文件路径
                    mBundle.putString("save_path", saveFile.getPath());
                    LogModel.i(TAG,"mBundle:" + mBundle.toString());
                    PCBData.upPhoto(mContext,mBundle);
                    // Recreated while the camera was open: the button is gone, the reloaded list
                    // shows the stored photo.
                    if (button != null) {
                        button.setText(getString(R.string.photo_completed));
                    } else {
                        childHandler.sendMessage(childHandler.obtainMessage(11));
                    }
                }
                break;
            case 256:
                // Only this check is shown for request 256; it queues message 22 on the worker.
                if (resultCode == Activity.RESULT_OK) {
                    LogModel.i(TAG, "0x100");

                    childHandler.sendMessage(childHandler.obtainMessage(22));
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//============================setPopupUtils==============================================

    private void setPopupUtils(final Button button, final Bundle bundle){
        //加载布局
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_utils, null);
        // The popup lists checkable entries built by PopupWindowModel from the bundle.
        final ListView lv_popup = myView.findViewById(R.id.lv_popup);
        final List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        final CheckBoxAdapter boxAdapter = new CheckBoxAdapter(mContext, list);
        lv_popup.setAdapter(boxAdapter);
        // 800 px wide with height fitting the list; focusable and outside-touchable, so a tap
        // outside dismisses it and triggers the save below.
        final PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));
        // Anchored under the button, shifted up by 100 px.
        mPopWindow.showAsDropDown(button, 0, -100);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    //基本参数
                    List<String> selectedItems = boxAdapter.getCheckBoxIDList();

                    StringBuilder builder = new StringBuilder();
                    for (String item : selectedItems) {
                        LogModel.i(TAG, item);
                        //获取项目名称
                        builder.append(item.substring(0, 2)).append(",");
                    }
                    String codeName = builder.toString();
                    //去掉结尾的，
                    String temp = codeName.substring(0, codeName.length() - 1);

                    //弹框选择的项
                    LogModel.i(TAG,"PopupUtil："+codeName);

                    button.setText(temp);
                    LogModel.i(TAG,"duty_unit");
                    // The stored value is read back from the button text just set.
                    String duty_unit = button.getText().toString();
                    LogModel.i(TAG,"duty_unit:"+duty_unit);
                    bundle.putString("duty_unit", duty_unit);

                    PCBData.upDutyUnit(mContext,bundle);

                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                }
            }
        });
    }
}

/*
 * Lists check entries from LastCheckData for the argument bundle, writes each edited value or
 * picked result back at once, and saves the whole result when the save icon is tapped. A
 * HandlerThread handles message 1, which loads the list and is queued as soon as the thread
 * starts, and message 2, which calls LastCheckData.setResult. Both are wrapped in 61/62 dialog
 * messages to the main-looper handler, and errors are toasted through 90. The argument bundle is
 * shared: click callbacks add code, data and result to it before each LastCheckData call.
 */
package com.example.ytqcwork.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.LastCheckAdapter;
import com.example.ytqcwork.data.LastCheckData;
import com.example.ytqcwork.entity.LastCheckEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.List;

public class LastCheck13Fragment extends LazyFragment {
    private static final String TAG = "YT**LastCheck13Fragment";
    private HandlerThread handlerThread;
    private Handler childHandler;
    private LastCheckAdapter lastCheckAdapter;
    private Bundle bundle;
    private ListView lv_show;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Messages are also dropped once the fragment is detached, since getString and the
            // dialog need an attached fragment.
            if (!isAdded()) {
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
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_last_check;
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
                // The save goes through the worker as message 2, so setResult runs off the main
                // thread.
                childHandler.sendMessage(childHandler.obtainMessage(2));
            }
        });
    }

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 2:
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            LastCheckData.setResult(mContext, bundle);
                            // The success toast is sent only when setResult returns without
                            // throwing.
                            handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                    case 1:
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            LogModel.i(TAG,"time001");
                            showInfo();
                            LogModel.i(TAG,"time002");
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
        // The first load is queued as soon as the handler exists, so initData needs no separate
        // trigger.
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getArguments();
        // Arguments are required because they carry the keys used for every LastCheckData call.
        if (bundle == null) {
            throw new AssertionError();
        }
        String title = bundle.getString("title");
        // setTitle is called only for a non-null, non-empty title.
        if (title != null && title.length() > 0) {
            setTitle(title);
        }
        initThread();
    }

    private void showInfo() {
        List<LastCheckEntity> checkEntityList = LastCheckData.getList(mContext, bundle);
        // An empty, non-null list queues a save as message 2; it runs after this load finishes
        // because both messages share the worker queue. A null list skips the save and goes to the
        // adapter as it is.
        if (checkEntityList != null && checkEntityList.size() == 0) {
            childHandler.sendMessage(childHandler.obtainMessage(2));
        }
        lastCheckAdapter = new LastCheckAdapter(mContext, checkEntityList);
        handler.post(new Runnable() {
            @Override
            public void run() {
                lv_show.setAdapter(lastCheckAdapter);
                disposeAdapter();
            }
        });
    }

    private void disposeAdapter() {
        // Each callback writes into the shared bundle, so every update call receives code along
        // with the fields stored by earlier clicks.
        lastCheckAdapter.setOnClickCallBack(new LastCheckAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view, Bundle backBundle) {
                String code = backBundle.getString("code");
                bundle.putString("code", code);
                switch (view.getId()) {
                    case R.id.et_current_data:
                        bundle.putString("data", backBundle.getString("data"));
                        // The edited value is stored straight from the callback, not through
                        // childHandler.
                        LastCheckData.upData(mContext, bundle);
                        break;
                    case R.id.sp_result:
                        PopupWindow popupWindow = PopupWindowModel.setPopupResult(mContext, (Button) view);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // The chosen result is read from the button's text after the popup
                                // closes, then stored together with the row's code.
                                String value = ((Button) view).getText().toString();
                                bundle.putString("result", value);
                                LogModel.i(TAG,"bundle:"+bundle.toString());
                                LastCheckData.upResult(mContext, bundle);
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker looper, so a load or save still queued is not handled.
        handlerThread.quit();
    }
}

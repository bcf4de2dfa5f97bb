/*
 * Shows a read-only list of related data for the mfg passed in the arguments. initData starts a
 * HandlerThread and queues message 1 on it. The worker asks the main-thread handler to show a wait
 * dialog (61), loads the list through RelateData.getList, posts the adapter back to the main
 * thread, and finally asks for the dialog to close (62). Errors become a toast (90). The dialog
 * field is shared between the show and close messages.
 */
package com.example.ytqcwork.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.RelateDataAdapter;
import com.example.ytqcwork.data.RelateData;
import com.example.ytqcwork.entity.RelateDataEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogProgress;

import java.util.List;

public class RelateData11Fragment extends LazyFragment {
    private static final String TAG = "YT**RelateData11Fragment";

    private String mfg;

    /**
     * Holds the latest wait dialog, so message 62 can cancel the one that 61 created.
     */
    private AlertDialog dialog;
    private ListView lv_show;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_relate_data;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        lv_show = view.findViewById(R.id.lv_show);
    }

    /**
     * Quit in onDestroy. Each initData call replaces it with a newly started thread.
     */
    private HandlerThread handlerThread;

    private void initThread() {
        handlerThread = new HandlerThread("thread");
        handlerThread.start();
        // Loading runs on this worker so the list read stays off the main thread.
        Handler childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        handler.sendMessage(handler.obtainMessage(61));
                        try {
                            LogModel.i(TAG, "time001");
                            showInfo();
                            LogModel.i(TAG, "time002");
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            // Sent in finally, so the dialog closes after success and failure
                            // alike. Message 61, the adapter post and message 62 all reach the
                            // same main looper in that order, so the dialog is shown before it is
                            // cancelled.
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
        Bundle bundle = getArguments();
        if (bundle == null) throw new AssertionError();
        mfg = bundle.getString("mfg");
        String title = bundle.getString("title");
        setTitle(title);
        LogModel.i(TAG, mfg);
        initThread();
    }

    private void showInfo() {
        // Runs on the worker thread. setAdapter must happen on the main thread, which is why it is
        // posted.
        List<RelateDataEntity> relateDataEntityList = RelateData.getList(mContext, mfg);
        RelateDataAdapter relateDataAdapter = new RelateDataAdapter(mContext, relateDataEntityList);
        handler.post(new Runnable() {
            @Override
            public void run() {
                lv_show.setAdapter(relateDataAdapter);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerThread != null)
            handlerThread.quit();
    }

    /**
     * Created when the fragment is constructed, so it already exists when the worker first sends
     * to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 62 still closes the wait dialog while the activity is finishing.
            if (getActivity() == null || (getActivity().isFinishing() && msg.what != 62)) return;
            switch (msg.what) {
                case 61:
                    // A new dialog is built for each 61 and replaces the previous one in the
                    // field.
                    dialog = new DialogProgress.Builder(mContext)
                            .setMessage(getString(R.string.please_wait))
                            .create();
                    dialog.show();
                    break;
                case 62:
                    if (dialog != null)
                        dialog.cancel();
                    break;
                case 90:
                    ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };
}

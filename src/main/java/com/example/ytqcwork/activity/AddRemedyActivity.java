/*
 * Shows the remedy project rows for the record described by the intent's "bundle" extra, and lets
 * the user add or edit them. initEvent calls getItem to fill the list, and the add button swaps in
 * the list from RemedyAddData.getAddList. Tapping a row opens AddRemedyWindow with that row's flag
 * stored in the shared bundle. When the window returns RESULT_OK, initEvent runs again and the
 * list is re-read. Load errors are logged and shown as a long toast through the main-thread
 * handler.
 */
package com.example.ytqcwork.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.RemedyProjectAddAdapter;
import com.example.ytqcwork.data.RemedyAddData;
import com.example.ytqcwork.entity.RemedyProjectEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.List;

public class AddRemedyActivity extends LocaleActivity {
    private static final String TAG = "YT**AddRemedyActivity";
    /**
     * Rows currently in the list; row clicks index into it by position, so it is always replaced
     * together with the adapter built from it.
     */
    List<RemedyProjectEntity> entityList;
    RemedyProjectAddAdapter adapter;
    private Bundle bundle;
    private ListView lv_add;
    private TextView tv_title;


    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_remedy;
    }

    @Override
    protected void initView() {
        super.initView();
        Button bt_add = findViewById(R.id.bt_add);
        tv_title = findViewById(R.id.tv_title);

        bt_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            addItem(AddRemedyActivity.this);
            }
        });

        lv_add = findViewById(R.id.lv_add);
        lv_add.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RemedyProjectEntity entity = entityList.get(position);
                String flag = entity.getFlag();
                LogModel.i(TAG,"flag:"+flag);

                Intent intent = new Intent(AddRemedyActivity.this, AddRemedyWindow.class);
                // The bundle received in initData is itself changed here, so "flag" stays in it
                // for later clicks and reloads; AddRemedyWindow takes its row key from this
                // bundle.
                bundle.putString("flag", flag);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 0x100);

            }
        });
    }
    @Override
    protected void initData(){
        super.initData();
        // tv_title is used just below, so initView must already have run.
        bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            throw new AssertionError();
        }
        // The title is the bundle's "title" value followed by a fixed suffix.
        tv_title.setText(bundle.getString("title")+"新增");
    }
    @Override
    protected void initEvent(){
        super.initEvent();
        getItem(this);
    }

    /**
     * Replaces both the list data and the adapter, then posts setAdapter to the main looper so the
     * ListView is only touched there.
     */
    private void getItem(Context context) {
        try {
            entityList = RemedyAddData.getList(context, bundle);
            adapter = new RemedyProjectAddAdapter(context, entityList, bundle);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    lv_add.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            // Message what 90 carries the exception text; the handler shows it as a long toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void addItem(Context context) {
        try {
            // Same steps as getItem, but the rows come from getAddList, which is given the same
            // bundle.
            entityList = RemedyAddData.getAddList(context, bundle);
            adapter = new RemedyProjectAddAdapter(context, entityList, bundle);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    lv_add.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Bound to the main looper so toasts can be shown from any caller; messages are dropped once
     * the activity is finishing.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {

                case 90:
                    ToastModel.makeLong(AddRemedyActivity.this, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AddRemedyWindow sets RESULT_OK on save, delete and back, so any of these reloads the
        // list through initEvent and getItem.
        if (requestCode == 0x100 && resultCode == RESULT_OK) {
            LogModel.i(TAG,"0x100");
            initEvent();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Shows the check items that ProjectAddData builds from the bundle passed in with the launching
 * intent, and lets the user add an item or open one for editing. Adding and loading both rebuild
 * entityList and its adapter together, so a row position always indexes the list currently on
 * screen. Tapping a row writes that item's flag into the shared bundle and opens AddProjectWindow
 * for result 0x100. When that window returns RESULT_OK, initEvent runs again and reloads the list,
 * so edits or deletions show up. Load errors are logged and reported as a toast through the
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
import com.example.ytqcwork.adapter.ProjectAddAdapter;
import com.example.ytqcwork.data.ProjectAddData;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.util.List;

public class AddProjectActivity extends LocaleActivity{
    private static final String TAG = "YT**AddProjectActivity";
    private ListView  lv_add;
    private TextView tv_title;
    private Bundle bundle;
    List<CheckItemEntity> entityList;
    ProjectAddAdapter adapter;
    /**
     * Messages with what 90 carry an error text that is shown as a long toast. They are dropped
     * once the activity is finishing, so a closing screen raises no toast.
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
                    ToastModel.makeLong(AddProjectActivity.this,LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };
    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_project;
    }
    @Override
    protected void initView() {
        super.initView();
        Button bt_add = findViewById(R.id.bt_add);
        tv_title = findViewById(R.id.tv_title);

        bt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addItem(AddProjectActivity.this);

            }
        });
        lv_add = findViewById(R.id.lv_add);
        lv_add.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position matches entityList because the adapter was built from this same list in
                // getItem or addItem.
                CheckItemEntity entity = entityList.get(position);
                String flag = entity.getFlag();
                LogModel.i(TAG, "flag:" + flag);

                Intent intent = new Intent(AddProjectActivity.this, AddProjectWindow.class);

                // This is the same bundle read in initData, so each tap overwrites the previous
                // flag. The window receives the title and the other launch keys along with this
                // flag.
                bundle.putString("flag", flag);

                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 0x100);
            }
        });
    }
    @Override
    protected void initData() {
        super.initData();
        bundle = getIntent().getBundleExtra("bundle");
        // A launch without the "bundle" extra cannot be served, since every data call depends on
        // it.
        if (bundle == null) {
            throw new AssertionError();
        }
        String mTitle = bundle.getString("title");
        // tv_title must already be set by initView before this line runs.
        tv_title.setText(mTitle + "新增");
    }
    @Override
    protected void initEvent() {
        super.initEvent();
        getItem(this);
    }

    /**
     * 获取所有列表项目
     *
     * @param mContext 上下文
     */
    private void getItem(Context mContext) {

        try {


            entityList = ProjectAddData.getList(mContext,bundle);
            adapter = new ProjectAddAdapter(mContext, entityList);
            // setAdapter runs on the main looper because the adapter swap touches the ListView.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_add.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            // The exception text is sent as a what-90 message and ends up in the toast.
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }
    /**
     * 新增项目
     * @param mContext 上下文
     */

    private void addItem(Context mContext){
        try {


            // This uses the same bundle as getItem but calls getAddList, then replaces both
            // entityList and adapter. Later row taps therefore index the new list.
            entityList = ProjectAddData.getAddList(mContext,bundle);
            adapter = new ProjectAddAdapter(mContext, entityList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lv_add.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0x100 && resultCode == RESULT_OK) {
            LogModel.i(TAG, "0x100");
            // This reruns getItem so that rows changed or deleted in AddProjectWindow are
            // reloaded.
            this.initEvent();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

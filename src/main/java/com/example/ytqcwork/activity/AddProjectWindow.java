/*
 * Edits one row of the SQLite table check_table_add. The row is identified by the mfg, kind,
 * pre_date and flag strings taken from the launching bundle. initData loads the item on a worker
 * thread and posts it to refreshView, which fills the form. Every later change is written straight
 * back: leaving a text field or closing a picker popup calls upItem, which rewrites all the form
 * columns. A camera capture is compressed and then saved into photo1 or photo2 through upPhoto.
 * Delete, save and back all finish with RESULT_OK, so the calling list reloads. Errors are logged
 * and toasted through the handler.
 */
package com.example.ytqcwork.activity;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.ProjectAddData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.util.List;

public class AddProjectWindow extends LocaleActivity implements View.OnClickListener,View.OnFocusChangeListener {
    private static final String TAG = "YT**AddProjectWindow";
    private Bundle bundle;
    private Button bt_photo1, bt_photo2, duty_unit, duty_grade,second_judge;
    private EditText et_remark, et_data,tv_main, tv_code, tv_content;
    private File saveFile;
    /**
     * mfg, kind and pre_date are read once in initData. Together with flag they form the where
     * clause of every update and delete, so all writes target the row that was opened.
     */
    private String flag,mfg,kind,pre_date;
    /**
     * A what-90 message carries text for a long toast. It is ignored while finishing.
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
                    ToastModel.makeLong(AddProjectWindow.this, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };
    /**
     * This toast text is used when the photo buttons or second_judge are pressed while tv_code is
     * empty.
     */
    private String show = "请先输入不良代码";
    private TextWatcher textWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogModel.i(TAG, "" + s.toString());
        }
    };
    private TextWatcher textWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogModel.i(TAG, "" + s.toString());
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_project_window;
    }
    @Override
    protected void initView() {
        setWindow(0.9f);
        super.initView();
        second_judge = findViewById(R.id.second_judge);
        second_judge.setOnClickListener(this);
        tv_main = findViewById(R.id.tv_main);

        tv_code = findViewById(R.id.tv_code);
        tv_content = findViewById(R.id.tv_content);
        et_data = findViewById(R.id.et_data);
        et_remark = findViewById(R.id.et_remark);

        // Each of these five fields reports focus changes to onFocusChange. Losing focus there
        // persists the whole form.
        tv_main.setOnFocusChangeListener(this);
        tv_code.setOnFocusChangeListener(this);
        tv_content.setOnFocusChangeListener(this);
        et_data.setOnFocusChangeListener(this);
        // The number class opens a numeric keyboard.
        et_data.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        et_remark.setOnFocusChangeListener(this);

        duty_unit = findViewById(R.id.duty_unit);
        duty_grade = findViewById(R.id.duty_grade);

        bt_photo1 = findViewById(R.id.bt_photo1);
        bt_photo2 = findViewById(R.id.bt_photo2);

        duty_grade.setOnClickListener(this);
        duty_unit.setOnClickListener(this);
        bt_photo1.setOnClickListener(this);
        bt_photo2.setOnClickListener(this);

        Button bt_save = findViewById(R.id.bt_save);
        Button bt_delete = findViewById(R.id.bt_delete);

        bt_save.setOnClickListener(this);
        bt_delete.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();

        // The bundle is kept and mutated later. onClick adds the photo keys to it, and
        // onActivityResult adds save_path.
        bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            throw new AssertionError();
        }
        flag = bundle.getString("flag");

        mfg = bundle.getString("mfg");
        kind = bundle.getString("kind");
        pre_date = bundle.getString("pre_date");
        LogModel.i(TAG, "flag:" + flag);
        // The item is read off the main thread. refreshView is posted to the main looper because
        // it sets view text and visibility.
        new Thread() {
            @Override
            public void run() {
                CheckItemEntity entity = ProjectAddData.getEntity(AddProjectWindow.this, bundle);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshView(entity);
                    }
                });
            }
        }.start();

    }


    /**
     * @param entity 数据初始化
     */
    private void refreshView(CheckItemEntity entity) {
        // Each getter result that is null or empty is shown as "", and any other value is shown as
        // is.
        String second = entity.getRemark();
        if (TextUtils.isEmpty(second)) {
            et_remark.setText("");
        } else {
            et_remark.setText(second);
        }
        String data = entity.getData();
        if (TextUtils.isEmpty(data)) {
            et_data.setText("");
        } else {
            et_data.setText(data);
        }

        String name = entity.getMain_item();
        if (TextUtils.isEmpty(name)) {
            tv_main.setText("");
        } else {
            tv_main.setText(name);
        }

        String code = entity.getBad_coder();
        if (TextUtils.isEmpty(code)) {
            tv_code.setText("");
        } else {
            tv_code.setText(code);
        }
        String content = entity.getBad_item();
        if (TextUtils.isEmpty(content)) {
            tv_content.setText("");
        } else {
            tv_content.setText(content);
        }
        String unit = entity.getDuty_unit();
        if (TextUtils.isEmpty(unit)) {
            duty_unit.setText("");
        } else {
            duty_unit.setText(unit);
        }
        String grade = entity.getDuty_grade();
        if (TextUtils.isEmpty(grade)) {
            duty_grade.setText("");
        } else {
            duty_grade.setText(grade);
        }

        // An empty judge shows "Y" and leaves the duty buttons' visibility untouched. "N" shows
        // both duty buttons; any other value hides them. INVISIBLE keeps their layout space.
        String state = entity.getSecond_judge();
        if(TextUtils.isEmpty(state)){
            second_judge.setText("Y");
        }else{
            second_judge.setText(state);
            if ("N".equals(state)){

                duty_unit.setVisibility(View.VISIBLE);
                duty_grade.setVisibility(View.VISIBLE);
            }else{
                duty_unit.setVisibility(View.INVISIBLE);
                duty_grade.setVisibility(View.INVISIBLE);
            }
        }
        // Each photo button label only tells whether a path is already stored for that slot.
        if (TextUtils.isEmpty(entity.getPhoto1())) {
            bt_photo1.setText("拍照1");
        } else {
            bt_photo1.setText("完成拍照");
        }

        if (TextUtils.isEmpty(entity.getPhoto2())) {
            bt_photo2.setText("拍照2");
        } else {
            bt_photo2.setText("完成拍照");
        }
    }




    /**
     * 拍照
     */
    private void takePhoto(Context context) {
        try {
            // saveFile is kept in a field so onActivityResult can compress the capture and record
            // its path. It is built from the bundle after onClick has put photo_mark and
            // photo_position into it.
            saveFile = PhotoModel.getPhotoFile(bundle);

            Uri photoUri;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            // 0x01 is matched in onActivityResult.
            startActivityForResult(takePictureIntent, 0x01);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0x01 && resultCode == RESULT_OK) {
            LogModel.i(TAG, "0x01");
            try {
                // A compression failure is only logged; the path is still recorded below.
                BitmapModel.compressBitmap(saveFile.getPath());
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // save_path is how upPhoto learns the file path, so it must be set before upPhoto is
            // called.
            bundle.putString("save_path", saveFile.getPath());
            String photo_position = bundle.getString("photo_position");
            // photo_position, set in onClick, chooses which button to relabel and which column
            // upPhoto updates.
            if ("01".equals(photo_position)) {
                bt_photo1.setText(getString(R.string.photo_completed));
            } else if ("02".equals(photo_position)) {
                bt_photo2.setText(getString(R.string.photo_completed));
            }
            upPhoto(this);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a checkbox list built by PopupWindowModel.getList(bundle) under the given button. On
     * dismiss, the first two characters of each checked id are joined with commas. For example,
     * checked ids "01ab" and "03cd" give "01,03", which becomes the button text and is written via
     * upItem. Each id needs at least two characters. If nothing is checked, the text and the
     * database stay unchanged.
     */
    private void setPopup(final Button button) {
        View myView = LayoutInflater.from(this).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);

        List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        final CheckBoxAdapter mAdapter = new CheckBoxAdapter(this, list);
        lv_popup.setAdapter(mAdapter);
        // The width is a fixed 800 pixels, and the height wraps the list.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        // With outside touches enabled, tapping outside closes the popup, which fires the dismiss
        // listener and the save.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));//设置背景色
        mPopWindow.showAsDropDown(button);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                List<String> checkBoxIDList = mAdapter.getCheckBoxIDList();
                StringBuilder sb = new StringBuilder();
                for (String s : checkBoxIDList) {
                    LogModel.i(TAG, s);
                    sb.append(s.substring(0, 2))
                            .append(",");
                }
                if (checkBoxIDList.size() > 0) {
                    String s = sb.toString();
                    // This drops the trailing comma from the joined string.
                    String value = s.substring(0, s.length() - 1);
                    button.setText(value);
                    LogModel.i(TAG, "value:" + value);
                    upItem();
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clearing focus first fires onFocusChange for any field being edited, so its text is
        // written by upItem before the click action runs, such as finishing on save.
        tv_main.clearFocus();
        tv_code.clearFocus();
        tv_content.clearFocus();
        et_data.clearFocus();
        et_remark.clearFocus();
        String add_code = tv_code.getText().toString();
        switch (view.getId()) {
            case R.id.bt_delete:
                // The row is deleted first. Then RESULT_OK makes AddProjectActivity reload its
                // list.
                deleteData(this);
                this.setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.bt_photo1:
                LogModel.i(TAG, "key_code:" + add_code);
                // Photos need a defect code because it is stored as photo_mark for the photo file.
                if (TextUtils.isEmpty(add_code)) {
                    handler.sendMessage(handler.obtainMessage(90, show));
                } else {
                    bundle.putString("photo_mark", add_code);
                    bundle.putString("photo_position", "01");
                    takePhoto(this);
                }
                break;
            case R.id.bt_photo2:

                if (TextUtils.isEmpty(add_code)) {
                    handler.sendMessage(handler.obtainMessage(90, show));
                } else {
                    bundle.putString("key_flag", flag);
                    bundle.putString("photo_mark", add_code);
                    bundle.putString("photo_position", "02");
                    takePhoto(this);
                }
                break;
            case R.id.bt_save:
                // Nothing is written here. The form has already been saved by the focus clearing
                // above and by earlier upItem calls.
                this.setResult(RESULT_OK);
                this.finish();
                break;
            case R.id.duty_grade:
                // The grade popup sets duty_grade's text itself, and its dismiss persists the
                // form.
                PopupWindow popupWindow = PopupWindowModel.setPopupGrade(this, duty_grade);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        LogModel.i(TAG, "duty_grade");
                        upItem();
                    }
                });
                break;
            case R.id.duty_unit:
                setPopup(duty_unit);
                break;
            case R.id.second_judge:

                LogModel.i(TAG, "key_code:" + add_code);
                if (TextUtils.isEmpty(add_code)) {
                    handler.sendMessage(handler.obtainMessage(90, show));
                } else {
                    PopupWindow popupWindow1 = PopupWindowModel.setPopupJudge(this, second_judge);
                    popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            LogModel.i(TAG, "001");
                            String value = second_judge.getText().toString();
                            LogModel.i(TAG,"value:"+value);
                            // "N" shows the duty buttons and "X" hides et_data; other values do
                            // the reverse. INVISIBLE keeps the layout space. upItem then saves the
                            // chosen judge.
                            if (value.equals("N")) {
                                duty_unit.setVisibility(View.VISIBLE);
                                duty_grade.setVisibility(View.VISIBLE);
                            } else {
                                duty_unit.setVisibility(View.INVISIBLE);
                                duty_grade.setVisibility(View.INVISIBLE);
                            }
                            if(value.equals("X")){
                                et_data.setVisibility(View.INVISIBLE);
                            }else{
                                et_data.setVisibility(View.VISIBLE);
                            }

                            upItem();
                        }
                    });
                }
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()){
            case R.id.et_remark:
            case R.id.et_data:
            case R.id.tv_main:
            case R.id.tv_code:
            case R.id.tv_content:
            {
                LogModel.i(TAG,tv_content.getText().toString()+","+hasFocus);
                // Only a focus loss saves; gaining focus does nothing.
                if(!hasFocus){
                    upItem();
                }
            }
            break;
        }

    }

    /**
     * 更新项目
     */

    private void upItem() {
        try {


            // Every value is read from the views rather than from the loaded entity. As a result,
            // each call rewrites all nine columns with what is on screen.
            String s_main_item = tv_main.getText().toString();
            String s_second_judge = second_judge.getText().toString();
            String s_bad_coder = tv_code.getText().toString();

            String s_bad_item = tv_content.getText().toString();
            String s_data = et_data.getText().toString();
            String s_duty_unit = duty_unit.getText().toString();
            String s_duty_grade = duty_grade.getText().toString();
            String s_remark = et_remark.getText().toString();
            String check_time = FormatModel.dataFormat(0);
            try {
                // Each call opens its own link. The finally block closes it even when execSQL
                // throws.
                SQLiteDatabase sql = UpDbHelper.getDBHelper(AddProjectWindow.this).openLink();
                String sql_up = "update 'check_table_add' set " +
                        "main_item=? ," +
                        "second_judge=?, " +
                        "bad_coder=?, " +
                        "bad_item=?," +
                        "data=?," +
                        "duty_unit=?, " +
                        "duty_grade=?," +
                        "remark=? ," +
                        "check_time=?" +
                        "where mfg=? and kind=? and pre_date=? and flag=?";
                // The bind order must match the placeholders: the nine set values first, then mfg,
                // kind, pre_date and flag for the where clause.
                sql.execSQL(sql_up, new String[]{s_main_item, s_second_judge, s_bad_coder,
                        s_bad_item, s_data, s_duty_unit, s_duty_grade,s_remark,check_time, mfg,kind,pre_date,flag});
            } finally {
                UpDbHelper.getDBHelper(AddProjectWindow.this).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    /**
     * 更新照片路径
     */

    private void upPhoto(Context context) {
        try {


            String photo = bundle.getString("save_path");
            String photo_position = bundle.getString("photo_position");
            String check_time = FormatModel.dataFormat(0);
            try {
                // Only positions "01" and "02" write a column. Any other value updates nothing,
                // but the finally block still runs.
                if ("01".equals(photo_position)) {
                    SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
                    String sql_up = "update 'check_table_add' set photo1=? ,check_time=?" +
                            "where mfg=? and kind=? and pre_date=? and flag=?";
                    sql.execSQL(sql_up, new String[]{photo, check_time,mfg,kind, pre_date,flag});
                } else if ("02".equals(photo_position)) {
                    SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
                    String sql_up = "update 'check_table_add' set photo2=? ,check_time=?" +
                            "where mfg=? and kind=? and pre_date=? and flag=?";
                    sql.execSQL(sql_up, new String[]{photo, check_time,mfg,kind, pre_date,flag});
                }
            } finally {
                UpDbHelper.getDBHelper(context).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    private void deleteData(Context  context){
        try {
            try {
                SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
                // The delete uses the same four keys as the updates, so only the opened row is
                // removed.
                String sql_up = "delete from 'check_table_add'where " +
                        "mfg=? and kind=? and pre_date=? and flag=?";
                sql.execSQL(sql_up, new String[]{mfg,kind, pre_date,flag});
            } finally {
                UpDbHelper.getDBHelper(context).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key, RESULT_OK is set so the list reloads, and super still
        // handles the key and closes the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(RESULT_OK);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }



}

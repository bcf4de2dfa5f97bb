/*
 * Edits one row of the 'spe_main_add' table, the row picked by the mfg, kind, pre_date and flag
 * values in the intent's "bundle" extra. initData loads that row on a background thread and posts
 * refreshView to the main thread to fill the controls. Edits are written back right away: leaving
 * the code or content field, closing one of the three choice popups, or finishing a photo each
 * runs an UPDATE on the same four key columns. Save and back only set RESULT_OK and close, while
 * delete removes the row first. Errors are logged and shown as long toasts through the main-thread
 * handler.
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
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.RemedyAddData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.RemedyProjectEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.util.List;

public class AddRemedyWindow extends LocaleActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "YT**AddRemedyWindow";
    private Bundle bundle;
    private EditText tv_item;
    private EditText tv_code;
    private EditText tv_content;
    private Button duty_unit;
    private Button duty_grade;
    private Button sp_state;
    private Button bt_photo1;
    private Button bt_photo2;
    /**
     * flag, mfg, kind and pre_date are read once in initData and are never changed afterwards.
     * Together they form the WHERE key of every update and of the delete.
     */
    private String flag;
    private String mfg;
    private String kind;
    private String pre_date;
    /**
     * The photo file, set in takePhoto and read again in onActivityResult. A result for request
     * code 1 therefore needs takePhoto to have run in this instance first.
     */
    private File saveFile;
    /**
     * Copy of the code field taken on every click. Unit, grade, state and both photo buttons are
     * refused while it is empty.
     */
    private String add_code;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_remedy_window;
    }

    @Override
    protected void initView() {
        setWindow(0.9f);
        super.initView();
        tv_item = findViewById(R.id.tv_item);
        tv_code = findViewById(R.id.tv_code);
        // Asks for a number keypad for the code field.
        tv_code.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        tv_content = findViewById(R.id.tv_content);
        duty_unit = findViewById(R.id.duty_unit);
        duty_grade = findViewById(R.id.duty_grade);
        sp_state = findViewById(R.id.sp_state);
        bt_photo1 = findViewById(R.id.bt_photo1);
        bt_photo2 = findViewById(R.id.bt_photo2);
        TextView tv_bad_code = findViewById(R.id.tv_bad_code);

        // Losing focus on either of these two fields saves the row; see onFocusChange.
        tv_code.setOnFocusChangeListener(this);
        tv_content.setOnFocusChangeListener(this);
        duty_unit.setOnClickListener(this);
        duty_grade.setOnClickListener(this);
        sp_state.setOnClickListener(this);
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
        bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            throw new AssertionError();
        }
        flag = bundle.getString("flag");
        mfg = bundle.getString("mfg");
        kind = bundle.getString("kind");
        pre_date = bundle.getString("pre_date");
        LogModel.i(TAG,"flag:"+flag);

        // The database read runs off the main thread. refreshView touches views, so it is posted
        // back through the main-looper handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    RemedyProjectEntity entity= RemedyAddData.getEntity(AddRemedyWindow.this,bundle);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            refreshView(entity);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }
    /**
     * Copies the stored row into the controls. Empty values become blank text, except state, which
     * shows "Y". Unit and grade are visible only when the stored state is "N". If the state is
     * empty, their visibility stays as the layout set it.
     */
    private void refreshView(RemedyProjectEntity entity){
        String code =entity.getCode();
        if(TextUtils.isEmpty(code)){
            tv_code.setText("");
        }else{
            tv_code.setText(code);
        }
        String content =entity.getContent();
        if(TextUtils.isEmpty(content)){
            tv_content.setText("");
        }else{
            tv_content.setText(content);
        }
        String unit =entity.getUnit();
        if(TextUtils.isEmpty(unit)){
            duty_unit.setText("");
        }else{
            duty_unit.setText(unit);
        }
        String grade=entity.getGrade();
        if(TextUtils.isEmpty(grade)){
            duty_grade.setText("");
        }else{
            duty_grade.setText(grade);
        }
        String state=entity.getState();
        if(TextUtils.isEmpty(state)){
            sp_state.setText("Y");
        }else{
            sp_state.setText(state);
            if("N".equals(state)){
                duty_unit.setVisibility(View.VISIBLE);
                duty_grade.setVisibility(View.VISIBLE);
            }else{
                duty_unit.setVisibility(View.INVISIBLE);
                duty_grade.setVisibility(View.INVISIBLE);
            }
        }

        // The button label tells whether a photo path is already stored for this slot.
        if (TextUtils.isEmpty(entity.getPhoto1())) {
            bt_photo1.setText("拍照1");
        } else {
            bt_photo1.setText("完成拍照");
        }
        if(TextUtils.isEmpty(entity.getPhoto2())){
            bt_photo2.setText("拍照2");
        }else{
            bt_photo2.setText("完成拍照");
        }
    }

    private void takePhoto(Context context) {

        try {
            // PhotoModel picks the file from the bundle, which onClick filled with photo_mark and
            // photo_position just before this call.
            saveFile = PhotoModel.getPhotoFile(bundle);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                imageUri = Uri.fromFile(saveFile);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1);

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            LogModel.i(TAG, "0x01");
            try {
                // A compression failure is only logged; the path is still recorded below.
                BitmapModel.compressBitmap(saveFile.getPath());
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // upPhoto reads save_path and photo_position from the bundle to pick the column that
            // gets the path.
            bundle.putString("save_path", saveFile.getPath());
            String photo_position = bundle.getString("photo_position");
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
     * Fills a checkbox popup from the bundle and shows it under the given button; the selection is
     * written when the popup closes.
     */
    private void setPopup(final Button button) {
        View myView = LayoutInflater.from(AddRemedyWindow.this).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        final CheckBoxAdapter boxAdapter = new CheckBoxAdapter(AddRemedyWindow.this, list);
        lv_popup.setAdapter(boxAdapter);

        // Width 800 px, height WRAP_CONTENT.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // Alpha 00 makes this colour fully transparent. A background drawable is still set because
        // on older Android versions a PopupWindow without one is not dismissed by outside touches.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x003f51b5));
        mPopWindow.showAsDropDown(button);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Takes the first two characters of each checked id and joins them with commas.
                // For example, ids "01a" and "03b" give "01,03". If nothing is checked, the button
                // keeps its old text and nothing is saved.
                List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                StringBuilder sb = new StringBuilder();

                for (String id : checkBoxIDList) {
                    LogModel.i(TAG, id);
                    sb.append(id.substring(0, 2)).append(",");
                }
                if (checkBoxIDList.size() > 0) {
                    String str = sb.toString();
                    // Drops the trailing comma left by the loop.
                    String value = str.substring(0, str.length() - 1);
                    button.setText(value);
                    LogModel.i(TAG, "value:" + value);
                    upItem();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clearing focus first makes a focused text field fire onFocusChange, so its text is saved
        // by upItem before the click is handled.
        tv_content.clearFocus();
        tv_item.clearFocus();
        tv_code.clearFocus();
        add_code=tv_code.getText().toString();
        switch (v.getId()) {
            case R.id.duty_unit:
                if (TextUtils.isEmpty(add_code)) {
                    handler.sendMessage(handler.obtainMessage(90, "请先输入对策代码"));
                } else {
                    setPopup(duty_unit);
                }
                break;
            case R.id.duty_grade:
                if (TextUtils.isEmpty(add_code)) {
                    handler.sendMessage(handler.obtainMessage(90, "请先输入对策代码"));
                } else {
                    // The grade popup writes its choice into duty_grade; the row is saved on
                    // dismiss, whatever was picked.
                    PopupWindowModel.setPopupGrade(this, duty_grade).setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            upItem();
                        }
                    });
                }
                break;
            case R.id.sp_state:
                if(TextUtils.isEmpty(add_code)){
                    handler.sendMessage(handler.obtainMessage(90, "请先输入对策代码"));
                }else{
                    PopupWindow popupWindow= PopupWindowModel.setPopupJudge(this,sp_state);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            LogModel.i(TAG,"001");
                            String value =sp_state.getText().toString();
                            LogModel.i(TAG,"value:"+value);
                            // Same visibility rule as refreshView: unit and grade appear only for
                            // state "N".
                            if("N".equals(value)){
                                duty_unit.setVisibility(View.VISIBLE);
                                duty_grade.setVisibility(View.VISIBLE);
                            }else{
                                duty_unit.setVisibility(View.INVISIBLE);
                                duty_grade.setVisibility(View.INVISIBLE);
                            }
                            upItem();
                        }
                    });
                }
                break;
            case R.id.bt_save:
                // No write here; each change was already stored when it was made.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bt_delete:
                // deleteData logs and toasts its own errors. The window still closes with
                // RESULT_OK, so the caller reloads its list either way.
                deleteData(this);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.bt_photo1:
                if(TextUtils.isEmpty(add_code)){
                    handler.sendMessage(handler.obtainMessage(90, "请先输入对策代码"));
                }else{
                    // Unlike bt_photo2, this branch does not store key_flag, so any key_flag left
                    // in the bundle from an earlier photo2 stays.
                    bundle.putString("photo_mark",add_code );
                    bundle.putString("photo_position","01");
                    takePhoto(AddRemedyWindow.this);
                }
                break;
            case R.id.bt_photo2:
                if(TextUtils.isEmpty(add_code)){
                    handler.sendMessage(handler.obtainMessage(90, "请先输入对策代码"));
                }else{
                    bundle.putString("key_flag", flag);
                    bundle.putString("photo_mark",add_code );
                    bundle.putString("photo_position", "02");
                    takePhoto(AddRemedyWindow.this);
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()){
            case R.id.tv_content:
                LogModel.i(TAG, tv_content.getText().toString()+","+hasFocus);
                if (!hasFocus) {
                    upItem();
                }
                break;

            case R.id.tv_code:
                LogModel.i(TAG, tv_code.getText().toString()+","+hasFocus);
                if(!hasFocus){
                    upItem();
                }
                break;
        }
    }

    /**
     * Reads all five controls and overwrites the whole row. A save after one edit therefore also
     * stores the current values of the other fields.
     */
    private void upItem(){
        try {
            String s_code = tv_code.getText().toString();
            String s_content = tv_content.getText().toString();
            String s_unit = duty_unit.getText().toString();
            String s_grade = duty_grade.getText().toString();
            String s_state = sp_state.getText().toString();

            // check_time is refreshed on every write, including photo writes in upPhoto.
            String check_time= FormatModel.dataFormat(0);

            SQLiteDatabase sql = null;
            try {
                sql = UpDbHelper.getDBHelper(this).openLink();
                String sql_up = "update 'spe_main_add' set code=? ,content=?, state=?, unit=?, grade=?,check_time=? "
                        + "where mfg=? and kind=? and pre_date=? and flag=?";
                // The array order must match the placeholders: the five SET values and check_time,
                // then the four key columns.
                sql.execSQL(sql_up, new String[]{s_code, s_content, s_state, s_unit, s_grade,check_time, mfg, kind, pre_date, flag});
            } finally {
                // Runs in finally, so the connection is closed even when execSQL throws.
                UpDbHelper.getDBHelper(this).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    /**
     * Writes the saved path into photo1 or photo2, chosen by photo_position, and refreshes
     * check_time. With any other position no connection is opened, but closeLink still runs in
     * finally.
     */
    private void upPhoto(Context context) {
        try {
            String photo = bundle.getString("save_path");
            String photo_position = bundle.getString("photo_position");
            String check_time = FormatModel.dataFormat(0);
            SQLiteDatabase sql = null;
            try {
                if ("01".equals(photo_position)) {
                    sql = UpDbHelper.getDBHelper(context).openLink();
                    String sql_up = "update 'spe_main_add' set photo1=? ,check_time=?"
                            + "where mfg=? and kind=? and pre_date=? and flag=?";
                    sql.execSQL(sql_up, new String[]{photo, check_time, mfg, kind, pre_date, flag});
                } else if ("02".equals(photo_position)) {
                    sql = UpDbHelper.getDBHelper(context).openLink();
                    String sql_up = "update 'spe_main_add' set photo2=? ,check_time=?"
                            + "where mfg=? and kind=? and pre_date=? and flag=?";
                    sql.execSQL(sql_up, new String[]{photo, check_time, mfg, kind, pre_date, flag});
                }
            } finally {
                UpDbHelper.getDBHelper(context).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Deletes the row matching the four key values. With no match, nothing is removed and no error
     * is raised.
     */
    private void deleteData(Context context) {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String sql_up = "delete from 'spe_main_add' "
                    + "where mfg=? and kind=? and pre_date=? and flag=?";
            sql.execSQL(sql_up, new String[]{mfg, kind, pre_date, flag});
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }
    /**
     * Bound to the main looper so toasts can be shown from the loader thread. Messages are skipped
     * once the window is finishing. Only what 90 is handled.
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
                    ToastModel.makeLong(AddRemedyWindow.this, LogModel.getMsg(msg)).show();
                    break;

            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back counts as a successful close, so AddRemedyActivity reloads its list. super still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs the text after each change; the other two callbacks do nothing.
     */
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
    /**
     * Same as textWatcher1: only logs the text after each change.
     */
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
}

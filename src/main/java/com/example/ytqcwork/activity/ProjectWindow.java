/*
 * Edits one check_table_01 row in a window 90% of the screen wide. A background thread reads the
 * row through ProjectData.getEntity, and refreshView shows it on the main thread and sets
 * isLoaded. From then on each judgement, duty, data, remark or photo change is written back at
 * once by an UPDATE keyed on mfg, kind, pre_date and bad_coder. Photos go through the camera app
 * into a file from PhotoModel; the path is kept in saveFile and the bundle until the result
 * returns, then written to photo1 or photo2.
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
import android.text.InputType;
import android.text.TextUtils;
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
import com.example.ytqcwork.data.ProjectData;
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

/**
 * Dialog-style editor of one check_table_01 row, opened from CollectFragment (request 34) and
 * BadShowFragment (request 0x22) with extra "bundle" (mfg, pre_date, kind, bad_code, position).
 * Every change is written at once; save and back answer RESULT_OK with the received bundle, so the
 * caller reloads and scrolls back to "position".
 */
public class ProjectWindow extends LocaleActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "YT**ProjectWindow";
    /**
     * Also used as scratch space for photo_mark, photo_position and save_path, and it is returned
     * to the caller with these entries in setBack.
     */
    private Bundle bundle;
    private Button second_judge, duty_unit, duty_grade, bt_photo1, bt_photo2;
    private TextView tv_main, tv_code, tv_content, tv_unit;
    private EditText et_data, et_remark;
    /**
     * Kept between takePhoto and onActivityResult, where the same path is compressed and stored.
     */
    private File saveFile;
    private String mfg, kind, pre_date, bad_code;
    /**
     * Set once the row is shown. Until then the views are empty, and writing them would blank the
     * stored row.
     */
    private boolean isLoaded = false;
    /**
     * Only shows error toasts; worker code sends code 90 here because it cannot touch views
     * itself.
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
                    ToastModel.makeLong(ProjectWindow.this, LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.dialog_project;
    }

    @Override
    protected void initView() {
        // Sizes the window first; for a screen 1080 px wide the window is 972 px.
        setWindow(0.9f);
        super.initView();
        second_judge = findViewById(R.id.second_judge);
        tv_main = findViewById(R.id.tv_main);
        tv_code = findViewById(R.id.tv_code);
        tv_content = findViewById(R.id.tv_content);
        tv_unit = findViewById(R.id.data_unit);
        et_data = findViewById(R.id.et_data);
        et_remark = findViewById(R.id.et_remark);
        // The number class opens a numeric keyboard.
        et_data.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        duty_unit = findViewById(R.id.duty_unit);
        duty_grade = findViewById(R.id.duty_grade);
        bt_photo1 = findViewById(R.id.bt_photo1);
        bt_photo2 = findViewById(R.id.bt_photo2);
        Button bt_save = findViewById(R.id.bt_save);

        second_judge.setOnClickListener(this);
        duty_unit.setOnClickListener(this);
        duty_grade.setOnClickListener(this);
        bt_photo1.setOnClickListener(this);
        bt_photo2.setOnClickListener(this);
        bt_save.setOnClickListener(this);
        et_data.setOnFocusChangeListener(this);
        // The focus listeners write the row when either text field loses focus.
        et_remark.setOnFocusChangeListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getIntent().getBundleExtra("bundle");
        if (bundle == null) {
            // The row keys come from this bundle, so the window cannot work without it.
            throw new AssertionError();
        }
        // These four values are the WHERE keys of every write.
        mfg = bundle.getString("mfg");
        kind = bundle.getString("kind");
        pre_date = bundle.getString("pre_date");
        bad_code = bundle.getString("bad_code");
        LogModel.i(TAG, "bad_code:" + bad_code);
        // The row is read off the main thread; getEntity never returns null.
        new Thread() {
            @Override
            public void run() {
                try {
                    CheckItemEntity entity = ProjectData.getEntity(ProjectWindow.this, bundle);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread because refreshView sets views.
                            refreshView(entity);
                        }
                    });
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    // After a failed read isLoaded stays false, so upItem writes nothing and the
                    // stored row is left as it was.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        }.start();
    }

    private void refreshView(CheckItemEntity entity) {
        et_remark.setText(TextUtils.isEmpty(entity.getRemark()) ? "" : entity.getRemark());
        et_data.setText(TextUtils.isEmpty(entity.getData()) ? "" : entity.getData());
        String data_unit = entity.getData_unit();
        tv_unit.setText(TextUtils.isEmpty(data_unit) ? "" : data_unit);
        tv_main.setText(TextUtils.isEmpty(entity.getMain_item()) ? "" : entity.getMain_item());
        tv_code.setText(TextUtils.isEmpty(entity.getBad_coder()) ? "" : entity.getBad_coder());
        tv_content.setText(TextUtils.isEmpty(entity.getBad_item()) ? "" : entity.getBad_item());
        duty_unit.setText(TextUtils.isEmpty(entity.getDuty_unit()) ? "" : entity.getDuty_unit());
        duty_grade.setText(TextUtils.isEmpty(entity.getDuty_grade()) ? "" : entity.getDuty_grade());

        // An empty judgement shows Y and leaves the visibilities as the layout sets them.
        String state = entity.getSecond_judge();
        if (TextUtils.isEmpty(state)) {
            // The Y shown here is written as the judgement by the next upItem, because upItem
            // stores the button text.
            second_judge.setText("Y");
        } else {
            second_judge.setText(state);
            setJudgeView(state);
        }

        // A stored photo path shows the done label instead of the take-photo label.
        bt_photo1.setText(TextUtils.isEmpty(entity.getPhoto1())
                ? getString(R.string.take_photo1) : getString(R.string.photo_completed));
        bt_photo2.setText(TextUtils.isEmpty(entity.getPhoto2())
                ? getString(R.string.take_photo2) : getString(R.string.photo_completed));
        // Set only after every view is filled, so that no write can store a half-filled window.
        isLoaded = true;
    }

    /**
     * N shows the duty unit and grade. X hides the data field; otherwise it shows only when the
     * item has a data unit. INVISIBLE keeps the space, so the layout does not shift.
     */
    private void setJudgeView(String judge) {
        if ("N".equals(judge)) {
            duty_unit.setVisibility(View.VISIBLE);
            duty_grade.setVisibility(View.VISIBLE);
        } else {
            duty_unit.setVisibility(View.INVISIBLE);
            duty_grade.setVisibility(View.INVISIBLE);
        }
        // Depends on tv_unit already being filled by refreshView. For example, judge "N" with an
        // empty unit shows the duty buttons and hides the data field.
        if ("X".equals(judge) || tv_unit.getText().length() == 0) {
            et_data.setVisibility(View.INVISIBLE);
        } else {
            et_data.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拍照
     */
    private void takePhoto(Context context) {
        try {
            // saveFile is kept in a field because onActivityResult needs the same path.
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

            // Request 0x01 is the only code onActivityResult handles here.
            startActivityForResult(takePictureIntent, 0x01);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture stores nothing and leaves both photo buttons unchanged.
        if (requestCode == 0x01 && resultCode == RESULT_OK) {
            LogModel.i(TAG, "0x01");
            try {
                // A failed compression is logged, and the uncompressed path is still stored.
                BitmapModel.compressBitmap(saveFile.getPath());
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // upPhoto reads the path from this bundle entry.
            bundle.putString("save_path", saveFile.getPath());
            String photo_position = bundle.getString("photo_position");
            if ("01".equals(photo_position)) {
                bt_photo1.setText(getString(R.string.photo_completed));
            } else if ("02".equals(photo_position)) {
                bt_photo2.setText(getString(R.string.photo_completed));
            }
            // photo_position decides which column upPhoto writes; any value other than "01" or
            // "02" writes nothing.
            upPhoto(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPopup(final Button button) {
        View myView = LayoutInflater.from(this).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);

        // The choices come from PopupWindowModel.getList with this row's bundle.
        List<CheckedEntity> list = PopupWindowModel.getList(bundle);
        final CheckBoxAdapter mAdapter = new CheckBoxAdapter(this, list);
        lv_popup.setAdapter(mAdapter);
        // The width is a fixed 800 pixels, not dp, so it does not scale with screen density.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // A background drawable is set so that the popup closes on outside touches on older
        // Android versions.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));//设置背景色
        mPopWindow.showAsDropDown(button);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Each checked unit keeps its 2-character code: "11xx" and "16yy" give "11,16".
                // With nothing checked, the button and the row stay unchanged.
                List<String> checkBoxIDList = mAdapter.getCheckBoxIDList();
                StringBuilder sb = new StringBuilder();
                for (String s : checkBoxIDList) {
                    LogModel.i(TAG, s);
                    sb.append(s.substring(0, 2)).append(",");
                }
                if (checkBoxIDList.size() > 0) {
                    String s = sb.toString();
                    // Removes the trailing comma: "11,16," becomes "11,16".
                    String value = s.substring(0, s.length() - 1);
                    button.setText(value);
                    LogModel.i(TAG, "value:" + value);
                    // upItem reads the new text from the button, so the text must be set before
                    // this call.
                    upItem();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clearing focus first writes a field still being edited, through onFocusChange.
        et_data.clearFocus();
        et_remark.clearFocus();
        switch (view.getId()) {
            case R.id.second_judge:
                // The popup puts the chosen value into the button; the dismiss listener reads it
                // back from there.
                PopupWindow popupWindow = PopupWindowModel.setPopupJudge(this, second_judge);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        String value = second_judge.getText().toString();
                        LogModel.i(TAG, "value:" + value);
                        // The view visibilities are updated before the write, so they match the
                        // stored judgement.
                        setJudgeView(value);
                        upItem();
                    }
                });
                break;
            case R.id.duty_unit:
                setPopup(duty_unit);
                break;
            case R.id.duty_grade:
                PopupWindow popupWindow1 = PopupWindowModel.setPopupGrade(this, duty_grade);
                popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        LogModel.i(TAG, "duty_grade");
                        upItem();
                    }
                });
                break;
            case R.id.bt_photo1:
                // bad_code and position "01" go into the bundle for getPhotoFile and for
                // onActivityResult.
                bundle.putString("photo_mark", bad_code);
                bundle.putString("photo_position", "01");
                takePhoto(this);
                break;
            case R.id.bt_photo2:
                bundle.putString("photo_mark", bad_code);
                bundle.putString("photo_position", "02");
                takePhoto(this);
                break;
            case R.id.bt_save:
                // The row is written before setBack finishes the window.
                upItem();
                setBack();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.et_data:
            case R.id.et_remark:
                // Writes happen when focus is lost, not on every keystroke.
                if (!hasFocus) {
                    upItem();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always writes the row and returns RESULT_OK instead of a
        // plain cancel.
        upItem();
        setBack();
    }

    /**
     * RESULT_OK with the received bundle makes the caller reload and scroll back to "position".
     */
    private void setBack() {
        Intent intent = new Intent();
        // The caller gets the received bundle back, including any photo entries added here.
        intent.putExtra("bundle", bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 更新项目: writes what the window shows into the row.
     */
    private void upItem() {
        // Drops writes made before the row is shown, for example a focus change while the read is
        // still running.
        if (!isLoaded) {
            return;
        }
        try {
            String s_second_judge = second_judge.getText().toString();
            String s_data = et_data.getText().toString();
            String s_duty_unit = duty_unit.getText().toString();
            String s_duty_grade = duty_grade.getText().toString();
            String s_remark = et_remark.getText().toString();
            String check_time = FormatModel.dataFormat(0);
            try {
                SQLiteDatabase sql = UpDbHelper.getDBHelper(this).openLink();
                // Values are bound as parameters; SQLite accepts the single-quoted table name as
                // an identifier here.
                String sql_up = "update 'check_table_01' " +
                        "set second_judge=?, data=?, duty_unit=?, duty_grade=?, remark=?, check_time=? " +
                        "where mfg=? and kind=? and pre_date=? and bad_coder=?";
                // The array order must match the ten placeholders: the six set values first, then
                // mfg, kind, pre_date and bad_code.
                sql.execSQL(sql_up, new String[]{s_second_judge, s_data, s_duty_unit, s_duty_grade,
                        s_remark, check_time, mfg, kind, pre_date, bad_code});
            } finally {
                // The link is closed even when execSQL throws.
                UpDbHelper.getDBHelper(this).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * 更新照片路径 (the full path, as the other screens store it)
     */
    private void upPhoto(Context context) {
        try {
            String photo = bundle.getString("save_path");
            String photo_position = bundle.getString("photo_position");
            String check_time = FormatModel.dataFormat(0);
            // The column comes from two fixed names, so only these can be joined into the SQL
            // text.
            String column;
            if ("01".equals(photo_position)) {
                column = "photo1";
            } else if ("02".equals(photo_position)) {
                column = "photo2";
            } else {
                return;
            }
            try {
                SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
                String sql_up = "update 'check_table_01' set " + column + "=?, check_time=? " +
                        "where mfg=? and kind=? and pre_date=? and bad_coder=?";
                // Only the chosen photo column and check_time change; the other fields of the row
                // keep their values.
                sql.execSQL(sql_up, new String[]{photo, check_time, mfg, kind, pre_date, bad_code});
            } finally {
                UpDbHelper.getDBHelper(context).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
}

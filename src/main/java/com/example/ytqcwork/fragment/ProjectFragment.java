/*
 * Shows one inspection project as a list of parent items with child check rows, and lets the user
 * edit each child row in a dialog. Loading, saving and first-judge updates run on a background
 * HandlerThread fed by childHandler. Results go back through the main-thread handler, which shows
 * progress, toasts and adapter swaps. mBundle is the fragment's own arguments bundle, and it also
 * carries per-action values such as position, judge, bad_code and photo_position from UI callbacks
 * to worker code. Dialog edits are written straight to check_table on the main thread, to the row
 * keyed by mfg, kind, pre_date and bad_code.
 */
package com.example.ytqcwork.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.activity.AddProjectActivity;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.ProjectParentAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.data.ProjectData;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckItemEntity;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.entity.ProjectChildEntity;
import com.example.ytqcwork.entity.ProjectParentEntity;
import com.example.ytqcwork.models.BitmapModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.PhotoModel;
import com.example.ytqcwork.models.PopupWindowModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogProgress;

import java.util.List;

/**
 * Acts as the click and focus listener for every widget in the item dialog that initDialog wires
 * up, so onClick and onFocusChange see only those views.
 */
public class ProjectFragment extends LazyFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "YT**ProjectFragment";
    private ListView lv_show;
    /**
     * Bound to handlerThread's looper in initThread; it is null until initThread runs, so no
     * message can be queued before initData.
     */
    private Handler childHandler;
    /**
     * Same object as getArguments(), so keys put here while the fragment runs stay in the
     * arguments; this is how onCreate finds bad_code and the row keys again after a recreation.
     */
    private Bundle mBundle;
    /**
     * Built by message 63 and cancelled by 64.
     */
    private AlertDialog dialog;
    private HandlerThread handlerThread;
    /**
     * Main-thread message codes: 61 shows the progress dialog, 62 hides it, 63/64 show and cancel
     * a DialogProgress, and 90 toasts the text carried in msg.obj.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Worker messages can arrive after the activity has begun finishing; showing dialogs
            // or calling getString on a dying fragment would fail, so they are dropped.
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
                case 63:
                    dialog = new DialogProgress.Builder(mContext).setMessage(getString(R.string.please_wait)).create();
                    dialog.show();
                    break;
                case 64:
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    break;
                case 90:
                    // msg.obj holds either an exception's toString() or a resource string sent by
                    // a worker method.
                    String speak = LogModel.getMsg(msg);
                    ToastModel.makeLong(mContext, speak).show();
                    break;
            }
        }
    };
    /**
     * Written by the worker in getMainList and reloadList, and indexed in applyFirstJudge and
     * upFirstJudge by the "position" stored in mBundle.
     */
    private List<ProjectParentEntity> listMain;
    /**
     * Written on the main thread when a child row is tapped and read on the worker in disposeSave,
     * hence volatile; nothing sets it back to true, so after the first tap no later save shows a
     * toast.
     */
    private volatile boolean isHint = true;
    /**
     * True while the item dialog is open; onPause then skips queuing the save, for example when
     * the camera started from the dialog pauses the fragment.
     */
    private boolean isDialog = false;
    private Button second_judge;
    private EditText et_data;
    private EditText et_remark;
    private TextView tv_main;
    private TextView tv_code;
    private TextView tv_content;
    private TextView tv_unit;
    private AlertDialog alertDialog;
    private Button duty_unit;
    private Button duty_grade;
    private LinearLayout ll_part_check;
    /**
     * mfg, kind, pre_date and bad_code together select the check_table row that upItem and upPhoto
     * update.
     */
    private String mfg;
    private String kind;
    private String pre_date;
    private Button bt_photo1;
    private Button bt_photo2;
    private String bad_code;
    /**
     * Replaced on the worker by every load or judge change and attached to lv_show on the main
     * thread through handler.post.
     */
    private ProjectParentAdapter adapter;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_project;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated while the camera was open (LazyFragment brings the photo's path back): the
        // row's keys are read again from the arguments, where disposeItem and the tap put them.
        if (savedInstanceState != null && savedInstanceState.containsKey("save_file")) {
            Bundle args = requireArguments();
            mfg = args.getString("mfg");
            kind = args.getString("kind");
            pre_date = args.getString("pre_date");
            bad_code = args.getString("bad_code");
        }
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        lv_show = view.findViewById(R.id.lv_show);
        ll_part_check = view.findViewById(R.id.ll_part_check);
        ImageView iv_save = view.findViewById(R.id.iv_save);
        iv_save.setVisibility(View.VISIBLE);
        iv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Message 12 runs disposeSave on the worker, the same path onPause uses.
                childHandler.sendMessage(childHandler.obtainMessage(12));
            }
        });

        Button bt_add1 = view.findViewById(R.id.bt_add1);
        bt_add1.setVisibility(View.VISIBLE);
        bt_add1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddProjectActivity.class);
                // The whole arguments bundle, including the scratch keys put into it, is handed to
                // AddProjectActivity.
                intent.putExtra("bundle", mBundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        mBundle = getArguments();
        if (mBundle == null) {
            // The fragment cannot work without arguments, since every data call and the title read
            // from them.
            throw new AssertionError();
        }

        String title = mBundle.getString("title");
        setTitle(title);
        // Must come before the message below, because childHandler is created here.
        initThread();

        // Message 11 runs getMainList, the first load of the list.
        childHandler.sendMessage(childHandler.obtainMessage(11));
    }

    private void initThread() {
        // Quit in onDestroy; all worker messages run one at a time on this one thread in the order
        // they were queued.
        handlerThread = new HandlerThread("part");
        handlerThread.start();

        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Work still queued when the activity starts finishing is skipped, except the save
                // (12) that onPause queues on the way out.
                if (getActivity() == null || (getActivity().isFinishing() && msg.what != 12)) {
                    return false;
                }
                try {
                    switch (msg.what) {
                        case 11:
                            getMainList();
                            break;
                        case 12:
                            disposeSave();
                            break;
                        case 21:
                            applyFirstJudge();
                            break;
                        case 22:
                            reloadList();
                            break;
                        case 31:
                            upFirstJudge();
                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }

                return false;
            }
        });
    }

    private void disposeSave() {
        // Progress is shown before judgeResult and hidden in the finally, so a failing save still
        // removes the dialog.
        handler.sendMessage(handler.obtainMessage(61));
        try {
            ProjectData.judgeResult(mContext, mBundle);
            if (isHint) {
                handler.sendMessage(handler.obtainMessage(90, getString(R.string.save_ok)));
            }

        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }
    }

    /**
     * Called only from the worker thread through message 11.
     */
    synchronized private void getMainList() {

        try {
            handler.sendMessage(handler.obtainMessage(61));
            LogModel.i(TAG, "001");
            // The project is stored before the list is read, so the read below runs after it.
            CheckPlanData.saveProject(mContext, mBundle);
            LogModel.i(TAG, "002");
            listMain = ProjectData.getListMain(mContext, mBundle);
            LogModel.i(TAG, "childEntityList1:" + listMain.size());
            adapter = new ProjectParentAdapter(mContext, listMain);
            // The adapter is attached on the main thread; because post and sendMessage use the
            // same queue, this runnable runs before the message 62 sent below.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);

                    // The first load scrolls to the top; reloads instead restore the tapped
                    // position.
                    lv_show.setSelection(0);
                }
            });

            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
            // The finally block still runs after this return, so progress is hidden on failure
            // too.
            return;
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogModel.i(TAG, "isDialog:" + isDialog);
        if (!isDialog) {
            // The worker runs this save even while the activity is finishing, but onDestroy's quit
            // drops it if it has not started by then.
            childHandler.sendMessage(childHandler.obtainMessage(12));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // HandlerThread.quit discards every message still queued on the worker and ends its
        // looper.
        handlerThread.quit();
    }

    /**
     * Runs on the main thread from the adapter's row click, so the entity read below happens on
     * the UI thread.
     */
    private void disposeItem() {
        try {
            // Set before the dialog shows so a pause during the dialog skips the save; the dismiss
            // listener clears it again.
            isDialog = true;
            // ProjectData reads the row using the bad_code and position that the tap just put into
            // mBundle.
            CheckItemEntity entity = ProjectData.getEntity(mContext, mBundle);

            // Copied into fields so upItem and upPhoto target this row for as long as the dialog
            // is open.
            mfg = mBundle.getString("mfg");
            kind = mBundle.getString("kind");
            pre_date = mBundle.getString("pre_date");

            // initDialog assigns the dialog's widget fields, which refreshView, onClick and upItem
            // all rely on.
            alertDialog = initDialog(entity);
            alertDialog.show();

            if (getActivity() != null) {
                Window window = alertDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    // Pins the dialog to the top at 90% of the screen width, for example
                    // (int)(1080 * 0.9) = 972 pixels, offset by ll_part_check's position in the
                    // window.
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int width = dm.widthPixels;
                    layoutParams.width = (int) (width * 0.9);
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int[] p = new int[2];
                    ll_part_check.getLocationInWindow(p);
                    layoutParams.x = p[0];

                    layoutParams.y = p[1];
                    window.setAttributes(layoutParams);

                }
            }

            // Any dismissal, by the save button or by back, clears isDialog and queues message 22
            // so the list is reloaded with the edited values.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {

                    isDialog = false;
                    childHandler.sendMessage(childHandler.obtainMessage(22));
                }
            });
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    private void disposeAdapter(ProjectParentAdapter adapter) {

        LogModel.i(TAG, "0002");
        adapter.setOnClickCallBack(new ProjectParentAdapter.OnClickCallBack() {
            @Override
            public void onClick(View view_id, final View view, Bundle bundle) {
                // The row's position in the list, put into mBundle later so the worker knows which
                // parent to use.
                final int position = bundle.getInt("position");
                LogModel.i(TAG, "position:" + position);
                switch (view_id.getId()) {
                    case R.id.lv_child:
                        // From here on, disposeSave stops showing its success toast.
                        isHint = false;
                        bad_code = bundle.getString("bad_code");
                        // Stored in mBundle so getEntity can read it, and so onCreate can read it
                        // after the camera forces a recreation.
                        mBundle.putString("bad_code", bad_code);
                        mBundle.putInt("position", position);
                        disposeItem();
                        break;
                    case R.id.first_judge:

                        // The popup writes the chosen value onto the button itself, so the dismiss
                        // listener reads the choice back from the button text.
                        PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, (Button) view_id);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                String judge = ((Button) view_id).getText().toString();
                                LogModel.i(TAG, "judge:" + judge);
                                // "N" shows a toast and queues 31, which stores only the parent's
                                // first judge; any other value queues 21, which also copies the
                                // value to every child.
                                if ("N".equals(judge)) {
                                    handler.sendMessage(handler.obtainMessage(90, "子项中必须有一项为N"));

                                    // Both branches put position and judge into mBundle before
                                    // queuing, because the worker method reads them from there.
                                    mBundle.putInt("position", position);
                                    mBundle.putString("judge", judge);
                                    childHandler.sendMessage(childHandler.obtainMessage(31));
                                } else {
                                    mBundle.putInt("position", position);
                                    mBundle.putString("judge", judge);
                                    childHandler.sendMessage(childHandler.obtainMessage(21));
                                }

                            }
                        });

                        break;
                    default:
                        break;
                }


            }
        });

    }

    /**
     * Same as getMainList but without saveProject, and it scrolls back to the last tapped row
     * instead of the top.
     */
    private void reloadList() {

        try {
            handler.sendMessage(handler.obtainMessage(61));
            LogModel.i(TAG, "001");

            listMain = ProjectData.getListMain(mContext, mBundle);
            LogModel.i(TAG, "002");
            adapter = new ProjectParentAdapter(mContext, listMain);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    lv_show.setAdapter(adapter);
                    disposeAdapter(adapter);
                    // Selection runs 50 ms after the new adapter is set, once the swap has been
                    // processed.
                    lv_show.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Read when the runnable runs, so it uses the position of the latest
                            // tap.
                            int position = mBundle.getInt("position");
                            LogModel.i(TAG, "position:" + position);
                            lv_show.setSelection(position);
                            // Forces the visible rows to be rebuilt from the new adapter.
                            adapter.notifyDataSetInvalidated();
                        }
                    }, 50);

                }
            });

            handler.sendMessage(handler.obtainMessage(62));
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
            return;
        } finally {
            handler.sendMessage(handler.obtainMessage(62));
        }

    }

    /**
     * Runs on the worker after a non-"N" first judge: it writes the judge through
     * ProjectData.upJudge, then mirrors it in memory so the list updates without a database
     * reload. For example, parent 3 with four children and judge "Y" sets first_judge and all four
     * second_judge values to "Y".
     */
    private void applyFirstJudge() throws Exception {
        int position = mBundle.getInt("position");
        String judge = mBundle.getString("judge");
        // A position outside listMain throws here; the worker callback catches it and shows it as
        // a toast.
        ProjectParentEntity entity = listMain.get(position);
        String main_item = entity.getMain_item();
        LogModel.i(TAG, "main_item:" + main_item);
        // main_item reaches ProjectData through mBundle, together with the position and judge
        // already stored there.
        mBundle.putString("main_item", main_item);
        ProjectData.upJudge(mContext, mBundle);
        List<ProjectChildEntity> childEntityList = entity.getChildEntityList();
        int s = childEntityList.size();
        LogModel.i(TAG, "size:" + s);
        for (int i = 0; i < s; i++) {
            ProjectChildEntity childEntity = childEntityList.get(i);
            childEntity.setSecond_judge(judge);
            childEntityList.set(i, childEntity);
        }
        entity.setFirst_judge(judge);
        entity.setChildEntityList(childEntityList);
        listMain.set(position, entity);

        LogModel.i(TAG, "list.size:" + childEntityList.size());

        adapter = new ProjectParentAdapter(mContext, listMain);
        handler.post(new Runnable() {
            @Override
            public void run() {

                lv_show.setAdapter(adapter);
                disposeAdapter(adapter);
                lv_show.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the position captured when the method started, unlike reloadList,
                        // which reads mBundle at run time.
                        lv_show.setSelection(position);
                        adapter.notifyDataSetInvalidated();
                    }
                }, 50);

            }
        });
    }

    /**
     * Runs on the worker after an "N" first judge: only the parent's first judge is written, with
     * no change to the children or to the in-memory list.
     */
    private void upFirstJudge() throws Exception {
        int position = mBundle.getInt("position");
        ProjectParentEntity entity = listMain.get(position);
        String main_item = entity.getMain_item();
        LogModel.i(TAG, "main_item:" + main_item);
        mBundle.putString("main_item", main_item);
        ProjectData.upFirstJudge(mContext, mBundle);
    }

    /**
     * Inflates the item dialog, assigns the widget fields, points their listeners at this fragment
     * and fills them from the entity before returning. Touching outside does not close it, but
     * back does, which still runs the dismiss listener.
     */
    private AlertDialog initDialog(CheckItemEntity entity) throws Exception {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_project, null);
        second_judge = view.findViewById(R.id.second_judge);
        second_judge.setOnClickListener(this);
        tv_main = view.findViewById(R.id.tv_main);
        tv_code = view.findViewById(R.id.tv_code);
        tv_content = view.findViewById(R.id.tv_content);
        tv_unit = view.findViewById(R.id.data_unit);

        et_data = view.findViewById(R.id.et_data);

        et_remark = view.findViewById(R.id.et_remark);
        et_data.setOnFocusChangeListener(this);
        et_remark.setOnFocusChangeListener(this);

        // Shows a numeric keyboard but, unlike setInputType, installs no key listener, so entered
        // text is not limited to digits.
        et_data.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        duty_unit = view.findViewById(R.id.duty_unit);
        duty_grade = view.findViewById(R.id.duty_grade);
        bt_photo1 = view.findViewById(R.id.bt_photo1);
        bt_photo2 = view.findViewById(R.id.bt_photo2);
        duty_unit.setOnClickListener(this);
        bt_photo1.setOnClickListener(this);
        bt_photo2.setOnClickListener(this);

        Button bt_save = view.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setView(view);
        AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(true);
        refreshView(entity);

        return alertDialog;
    }

    /**
     * Copies the entity into the dialog, turning null or empty values into empty text.
     */
    private void refreshView(CheckItemEntity entity) {

        String remark = entity.getRemark();
        if (TextUtils.isEmpty(remark)) {
            et_remark.setText("");
        } else {
            et_remark.setText(remark);
        }

        String data = entity.getData();
        if (TextUtils.isEmpty(data)) {
            et_data.setText("");
        } else {
            et_data.setText(data);
        }

        String data_unit = entity.getData_unit();
        if (TextUtils.isEmpty(data_unit)) {
            tv_unit.setText("");
        } else {
            tv_unit.setText(data_unit);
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

        // An empty second judge shows "Y" and skips the visibility rules below, so the duty
        // buttons and data field keep the visibility set in the layout.
        String state = entity.getSecond_judge();
        if (TextUtils.isEmpty(state)) {
            second_judge.setText("Y");
        } else {
            second_judge.setText(state);

            // "N" shows the duty unit and grade buttons; any other value hides them.
            if (state.equals("N")) {
                duty_unit.setVisibility(View.VISIBLE);
                duty_grade.setVisibility(View.VISIBLE);
            } else {
                duty_unit.setVisibility(View.INVISIBLE);
                duty_grade.setVisibility(View.INVISIBLE);
            }

            // "X" hides the data field; for other values it is shown only when a unit exists, for
            // example "Y" with unit "mm" shows it and "Y" with no unit hides it.
            if (state.equals("X")) {
                et_data.setVisibility(View.INVISIBLE);
            } else {
                if (data_unit != null && data_unit.length() > 0) {
                    et_data.setVisibility(View.VISIBLE);
                } else {
                    et_data.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The button labels show whether a photo path is already stored for each of the two slots.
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
     * The output file comes from PhotoModel using mBundle, which onClick filled with photo_mark
     * and photo_position. From Android N on, the camera gets a FileProvider content URI with read
     * permission; earlier versions get a plain file URI.
     */
    private void takePhoto(Context context) {

        try {
            saveFile = PhotoModel.getPhotoFile(mBundle);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                photoUri = FileProvider.getUriForFile(context, YTConstants.FILE_PROVIDER_PATH, saveFile);
            } else {
                photoUri = Uri.fromFile(saveFile);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 is matched in onActivityResult. saveFile stays in the field (and the
            // saved state) until the result arrives.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture changes nothing; only a successful request 1 stores the path.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            LogModel.i(TAG, "0x01");
            try {
                // A compression failure is only logged, and the path is still stored.
                BitmapModel.compressBitmap(saveFile.getPath());
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
            }
            // upPhoto reads the path from mBundle rather than from saveFile.
            mBundle.putString("save_path", saveFile.getPath());
            String photo_position = mBundle.getString("photo_position");
            // After a recreation the item dialog and its buttons are gone; only the row is written.
            if ("01".equals(photo_position) && bt_photo1 != null) {
                bt_photo1.setText(getString(R.string.photo_completed));
            } else if ("02".equals(photo_position) && bt_photo2 != null) {
                bt_photo2.setText(getString(R.string.photo_completed));
            }

            // Runs on the main thread, like the dialog's other writes.
            upPhoto(mContext);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a checkbox list from PopupWindowModel under the button; on dismiss it joins the first
     * two characters of each checked id with commas onto the button and saves the row. Each
     * checked id must be at least two characters long, or substring throws.
     */
    private void setPopup(final Button button) throws Exception {

        //设置contentView
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_utils, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        List<CheckedEntity> list = PopupWindowModel.getList(mContext, mBundle);

        CheckBoxAdapter boxAdapter = new CheckBoxAdapter(mContext, list);

        lv_popup.setAdapter(boxAdapter);

        // 800 pixels wide, sized to its content in height.
        PopupWindow mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x3F51B5));
        //显示PopupWindow

        mPopWindow.showAsDropDown(button);

        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                List<String> checkBoxIDList = boxAdapter.getCheckBoxIDList();
                StringBuilder sb = new StringBuilder();
                for (String idList : checkBoxIDList) {
                    LogModel.i(TAG, idList);
                    sb.append(idList.substring(0, 2)).append(",");
                }

                // With nothing checked, the button text stays as it was and nothing is written.
                if (checkBoxIDList.size() > 0) {
                    String s = sb.toString();
                    // Drops the trailing comma, for example "01,03," becomes "01,03".
                    String value = s.substring(0, s.length() - 1);
                    button.setText(value);
                    LogModel.i(TAG, "value:" + value);
                    upItem();
                }
            }
        });
    }

    /**
     * Writes the stored path and a fresh check_time into photo1 for position "01" or photo2 for
     * "02"; any other position writes nothing. Only SQLException is caught here.
     */
    private void upPhoto(Context context) {
        try {
            String photo = mBundle.getString("save_path");
            String photo_position = mBundle.getString("photo_position");

            String check_time = FormatModel.dataFormat(0);
            SQLiteDatabase sql;
            String sql_up;
            try {
                if ("01".equals(photo_position)) {
                    sql = UpDbHelper.getDBHelper(context).openLink();
                    sql_up = "update 'check_table' set photo1=? ,check_time=?" +
                            "where mfg=? and kind=? and pre_date=? and bad_coder=?";

                    sql.execSQL(sql_up, new String[]{photo, check_time, mfg, kind, pre_date, bad_code});
                } else if ("02".equals(photo_position)) {
                    sql = UpDbHelper.getDBHelper(context).openLink();
                    sql_up = "update 'check_table' set photo2=? ,check_time=?" +
                            "where mfg=? and kind=? and pre_date=? and bad_coder=?";
                    sql.execSQL(sql_up, new String[]{photo, check_time, mfg, kind, pre_date, bad_code});
                }
            } finally {
                // The link is closed even when no branch matched or the update threw.
                UpDbHelper.getDBHelper(context).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Clearing focus fires onFocusChange, which saves the typed data and remark before a
            // popup, the camera or the save runs.
            et_data.clearFocus();
            et_remark.clearFocus();
            switch (v.getId()) {
                case R.id.second_judge:
                    // On dismiss, applies the same visibility rules as refreshView, but checks
                    // tv_unit's text for the unit, then saves the row.
                    PopupWindow popupWindow = PopupWindowModel.setPopupJudge(mContext, second_judge);
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            LogModel.i(TAG, "001");
                            String value = second_judge.getText().toString();
                            LogModel.i(TAG, "value:" + value);
                            if (value.equals("N")) {
                                duty_unit.setVisibility(View.VISIBLE);
                                duty_grade.setVisibility(View.VISIBLE);
                            } else {
                                duty_unit.setVisibility(View.INVISIBLE);
                                duty_grade.setVisibility(View.INVISIBLE);
                            }

                            if (value.equals("X")) {
                                et_data.setVisibility(View.INVISIBLE);
                            } else {
                                String unit = tv_unit.getText().toString();
                                if (unit.length() > 0) {
                                    et_data.setVisibility(View.VISIBLE);
                                } else {
                                    et_data.setVisibility(View.INVISIBLE);
                                }
                            }

                            upItem();
                        }
                    });
                    break;
                case R.id.duty_unit:
                    setPopup(duty_unit);
                    break;
                case R.id.bt_photo1:
                    // photo_mark and photo_position tell PhotoModel which file to create, and
                    // later tell onActivityResult and upPhoto which column to fill.
                    mBundle.putString("photo_mark", bad_code);
                    mBundle.putString("photo_position", "01");
                    takePhoto(mContext);
                    break;
                case R.id.bt_photo2:
                    mBundle.putString("photo_mark", bad_code);
                    mBundle.putString("photo_position", "02");
                    takePhoto(mContext);
                    break;
                case R.id.bt_save:
                    // cancel triggers the dismiss listener, which clears isDialog and queues the
                    // list reload.
                    upItem();
                    alertDialog.cancel();
                    break;
            }
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_data:
            case R.id.et_remark:
                LogModel.i(TAG, tv_content.getText().toString() + "," + hasFocus);
                // Each edit field is saved when it loses focus, not on every keystroke.
                if (!hasFocus) {
                    upItem();
                }
                break;
        }
    }

    /**
     * Reads the dialog's widgets, so initDialog must have run first; a null widget would throw an
     * exception that the SQLException catch does not handle. It writes all editable fields and a
     * fresh check_time to the keyed row, and a key that matches no row updates nothing without any
     * error.
     */
    private void upItem() {
        SQLiteDatabase sql;
        try {
            String s_second_judge = second_judge.getText().toString();
            String s_data = et_data.getText().toString();
            String s_duty_unit = duty_unit.getText().toString();
            String s_duty_grade = duty_grade.getText().toString();
            String s_remark = et_remark.getText().toString();
            String check_time = FormatModel.dataFormat(0);

            try {
                sql = UpDbHelper.getDBHelper(mContext).openLink();

                String sql_up = "update 'check_table' " +
                        " set second_judge=?,data=?,duty_unit=?, duty_grade=?,remark=? ,check_time=?" +
                        "where mfg=? and kind=? and pre_date=? and bad_coder=?";
                sql.execSQL(sql_up, new String[]{s_second_judge,
                        s_data, s_duty_unit, s_duty_grade, s_remark, check_time, mfg, kind, pre_date, bad_code});

            } finally {
                UpDbHelper.getDBHelper(mContext).closeLink();
            }
        } catch (SQLException e) {
            LogModel.printLog(TAG, e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
}

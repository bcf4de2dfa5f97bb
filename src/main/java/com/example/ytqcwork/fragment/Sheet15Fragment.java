/*
 * Shows the spreadsheet files recorded for one inspection, keyed by the mfg, pre_date and kind
 * arguments, and lets the user add more files from a popup of downloaded forms. initData reads the
 * arguments, starts a background HandlerThread and sends it message 1, which loads the saved file
 * names from check_related_record_table, builds the list adapter and marks the check item done if
 * any exist. Confirming the popup stores the checked names and sends message 2, which copies each
 * chosen download into the record directory under a new name, rewrites the table rows and reloads.
 * The main-looper handler does all view work (list, popup, progress, toasts), so fields such as
 * list, adapter and boxIDList are written on the worker thread and read on the main thread.
 */
package com.example.ytqcwork.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.adapter.CheckBoxAdapter;
import com.example.ytqcwork.adapter.FileShowAdapter;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.entity.CheckedEntity;
import com.example.ytqcwork.models.FileModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.widget.DialogModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sheet15Fragment extends LazyFragment {

    private static final String TAG = "YT**Sheet15Fragment";
    /**
     * Kept after initData because message 2 later reads the "user" entry from it to build target
     * file names.
     */
    private Bundle bundle;
    /**
     * Besides being the page title, this is the check_item value that setResult marks as checked.
     */
    private String title;
    /**
     * mfg, pre_date and kind together select this inspection's rows in both
     * check_related_record_table and up_check_item.
     */
    private String mfg;
    private String pre_date;
    private String kind;
    /**
     * The popup most recently opened by setPopup; message 11 dismisses it once a batch ends,
     * whether it succeeded or failed.
     */
    private PopupWindow mPopWindow;
    /**
     * Runs on handlerThread, so the database and file work in messages 1 and 2 stays off the main
     * thread.
     */
    private Handler childHandler;
    private HandlerThread handlerThread;
    /**
     * Names checked in the popup, set on the main thread just before message 2 is sent and read by
     * the worker thread.
     */
    private List<String> boxIDList;
    private ListView lv_show;
    /**
     * Built on the worker thread and attached to lv_show only when the main handler gets message
     * 1.
     */
    private FileShowAdapter adapter;
    /**
     * Bare file names currently saved for this inspection; getFileList replaces the whole list on
     * every call.
     */
    private List<String> list = new ArrayList<>();

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_sheet;
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        final Button bt_choose = rootView.findViewById(R.id.bt_choose);
        bt_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopup(bt_choose);
            }
        });
        lv_show = rootView.findViewById(R.id.lv_show);

    }

    @Override
    protected void initData() {
        super.initData();
        bundle = getArguments();
        // The fragment cannot work without arguments, so a missing bundle fails at once instead of
        // surfacing later as null keys.
        if (bundle == null) {
            throw new AssertionError();
        }
        title = bundle.getString("title");
        mfg = bundle.getString("mfg");
        pre_date = bundle.getString("pre_date");
        kind = bundle.getString("kind");
        setTitle(title);

        // Must run before the send below, because childHandler is only created inside initThread.
        initThread();
        childHandler.sendMessage(childHandler.obtainMessage(1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any pending worker messages, and the activity checks in both
        // handlers skip work once the activity is finishing.
        handlerThread.quit();
    }

    private void initThread() {
        handlerThread = new HandlerThread("sheet");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive after the activity starts finishing are dropped, so no
                // adapter or dialog is created for a dead screen.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return false;
                }
                switch (msg.what) {
                    case 1:
                        try {
                            // This local shadows the field, but both refer to the same list
                            // because getFileList assigns the field and returns it.
                            List<String> list = getFileList();
                            adapter = new FileShowAdapter(mContext, list);
                            // An empty result still gets an adapter, but setResult only runs when
                            // at least one file is recorded.
                            if (list.size() > 0) {
                                LogModel.i(TAG, "size:" + list.size());
                                setResult(mContext);
                            }
                            // Sent whether or not the list is empty, so the list view always ends
                            // up with the freshly built adapter.
                            handler.sendMessage(handler.obtainMessage(1));
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        }
                        break;
                    case 2:
                        try {
                            // The progress dialog goes up first; the finally block below hides it
                            // (62) and dismisses the popup (11) on every path.
                            handler.sendMessage(handler.obtainMessage(61));
                            LogModel.i(TAG, "list:" + list.toString());
                            if (boxIDList.size() > 0) {
                                // The batch is built on a copy: a failed batch leaves list as
                                // saved, so a retry is checked against the saved names only.
                                List<String> names = new ArrayList<>(list);
                                for (String s : boxIDList) {
                                    LogModel.i(TAG, s);
                                    // Each checked name maps to a downloaded form, e.g. "bolt" to
                                    // FILE_DOWNLOAD + "bolt.xls".
                                    String old_path = YTConstants.FILE_DOWNLOAD + s + ".xls";
                                    //user_04_物料名称_供应商名称_01.xls
                                    String new_name = bundle.getString("user") + "_04_" + s + "_" + mfg + "_01.xls";
                                    File source = new File(old_path);
                                    // The record directory is created on demand before the first
                                    // copy into it.
                                    File recordDir = new File(YTConstants.FILE_RECORD);
                                    if (!recordDir.exists()) {
                                        recordDir.mkdirs();
                                    }
                                    // copyFile opens this with FileOutputStream, which overwrites
                                    // any file already at this path.
                                    File target = new File(recordDir, new_name);
                                    // A name already in list, or a source that cannot be copied,
                                    // aborts the whole batch before saveExcel, so neither the
                                    // table nor list changes; copies made earlier in the same
                                    // batch stay on disk only.
                                    if (!names.contains(new_name)) {
                                        names.add(new_name);
                                        copyFile(source, target);
                                    } else {
                                        throw new Exception(new_name + "已填加，如需添加请删除后重试");
                                    }
                                }
                                // saveExcel first deletes every row for this mfg, pre_date and
                                // kind, then inserts one row per entry in names. list, and so
                                // names, must therefore already hold the existing entries, which
                                // getFileList loads in message 1 before the popup can be used.
                                saveExcel(names);
                                // Runs only after the rows are written, so the check item is
                                // marked checked only when the batch is saved.
                                setResult(mContext);
                                // Reloading from the table makes list match exactly what saveExcel
                                // stored.
                                adapter = new FileShowAdapter(mContext, getFileList());
                            }
                            handler.sendMessage(handler.obtainMessage(1));
                        } catch (Exception e) {
                            LogModel.printLog(TAG, e);
                            handler.sendMessage(handler.obtainMessage(90, e.toString()));
                        } finally {
                            handler.sendMessage(handler.obtainMessage(11));
                            handler.sendMessage(handler.obtainMessage(62));
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Main-looper handler for view work: 1 attaches the adapter, 11 closes the popup, 61 and 62
     * show and hide progress, and 90 toasts the error text that the senders in this class pass as
     * the message object.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        lv_show.setAdapter(adapter);
                        // A new adapter is built on every reload, so its click callbacks must be
                        // registered again each time it is attached.
                        disposeAdapter(adapter);
                        break;
                    case 11:
                        if (mPopWindow != null && mPopWindow.isShowing()) {
                            mPopWindow.dismiss();
                        }
                        break;
                    case 61:
                        showProgressDialog(getString(R.string.please_wait));
                        break;
                    case 62:
                        hideProgressDialog();
                        break;
                    case 90:
                        ToastModel.makeLong(mContext, LogModel.getMsg(msg)).show();
                    default:
                        break;
                }
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    private void disposeAdapter(FileShowAdapter adapter) {
        adapter.setOnClickCallBack(new FileShowAdapter.OnClickCallBack() {
            @Override
            public void onClick(final View v, Bundle callBackBundle) {
                try {
                    // This is the bare name held in list, so FILE_RECORD is prefixed back on to
                    // reach both the file and its stored row.
                    final String file = callBackBundle.getString("file");
                    LogModel.i(TAG, "callBackBundle:" + file);
                    switch (v.getId()) {
                        case R.id.bt_delete:
                            DialogModel.showDialog(mContext, "确认要删除该文件吗？", "确认", "取消", new DialogModel.CustomClickListener() {
                                @Override
                                public void clickPositive() {
                                    try {
                                        // The file is removed from disk first, then its row; the
                                        // row's file_name matches because saveExcel stores
                                        // FILE_RECORD plus the bare name.
                                        FileModel.delete(YTConstants.FILE_RECORD + file);
                                        deleteFile(YTConstants.FILE_RECORD + file);
                                        // Message 1 reloads the list from the table so the deleted
                                        // entry disappears.
                                        childHandler.sendMessage(childHandler.obtainMessage(1));
                                    } catch (Exception e) {
                                        LogModel.printLog(TAG, e);
                                        handler.sendMessage(handler.obtainMessage(90, e.toString()));
                                    }
                                }

                                @Override
                                public void clickNegative() {

                                }
                            });

                            break;
                        case R.id.tv_file:
                            // Tapping the name opens the recorded copy, not the download.
                            openFile(YTConstants.FILE_RECORD + file);
                            break;
                        default:

                            break;
                    }
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
            }
        });


    }

    /**
     * Builds a view intent with the Excel MIME type for filePath; any failure is only logged, and
     * the user sees no message.
     */
    private void openFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.mkdirs();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);


            Uri fileUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //第二个参数为配置的 authorities
                fileUri = FileProvider.getUriForFile(mContext, YTConstants.FILE_PROVIDER_PATH,
                        file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fileUri = Uri.fromFile(file);
            }
            // Extras read by the receiving viewer app; they do not change how Android resolves the
            // intent.
            Bundle extras = new Bundle();
            extras.putString("OpenMode", "Normal");
            extras.putBoolean("SavePath", true);
            extras.putString("ThirdPackage", "cn.wps.moffice_eng");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK lets the viewer start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LogModel.i(TAG, "path:" + fileUri.getPath());
            intent.putExtras(extras);
            intent.setDataAndType(fileUri, "application/vnd.ms-excel");
            startActivity(intent);
        } catch (Exception e) {
            LogModel.printLog(TAG, e);
        }
    }


    /**
     * 复制单个文件
     *
     * @param oldFile 原文件
     * @param newFile 复制后的新文件
     */
    private void copyFile(File oldFile, File newFile) throws Exception {
        // A missing, non-file or unreadable source throws, so the caller's batch is not saved.
        if (!oldFile.exists()) {
            LogModel.i(TAG, "copyFile:  oldFile not exist.");
            throw new Exception(oldFile.getName() + "不存在，请先下载表单");
        } else if (!oldFile.isFile()) {
            LogModel.i(TAG, "copyFile:  oldFile not file.");
            throw new Exception(oldFile.getName() + "不是文件");
        } else if (!oldFile.canRead()) {
            LogModel.i(TAG, "copyFile:  oldFile cannot read.");
            throw new Exception(oldFile.getName() + "无法读取");
        }

        // Copies in 1 KB chunks; read returns -1 at end of file, and only the c bytes actually
        // read are written each time.
        InputStream in = new FileInputStream(oldFile);
        OutputStream out = new FileOutputStream(newFile);
        byte[] buffer = new byte[1024];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        LogModel.i(TAG, "Done!");
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Builds a fresh popup on every click, with one unchecked entry per name from getList, shown
     * directly under the button.
     */
    private void setPopup(Button bt_choose) {
        View myView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_file, null);
        ListView lv_popup = myView.findViewById(R.id.lv_popup);
        Button bt_confirm = myView.findViewById(R.id.bt_confirm);
        List<CheckedEntity> list = getList();
        final CheckBoxAdapter adapter = new CheckBoxAdapter(mContext, list);
        lv_popup.setAdapter(adapter);
        // Fixed width of 800 pixels; the height wraps the list.
        mPopWindow = new PopupWindow(myView, 800, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setFocusable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        // A background drawable is set so that outside touches can dismiss the popup.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x003f51b5));
        mPopWindow.showAsDropDown(bt_choose, 0, 0);
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing checked does nothing and leaves the popup open.
                boxIDList = adapter.getCheckBoxIDList();
                if (boxIDList.size() > 0) {
                    // The popup stays open while the worker runs and is closed afterwards by
                    // message 11.
                    childHandler.sendMessage(childHandler.obtainMessage(2));
                }
            }
        });
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * 获取外检物料下拉列表
     */
    private List<CheckedEntity> getList() {
        // Reads every qc_excel row from the download database; url is read and logged, but only
        // name reaches the checkbox list.
        List<CheckedEntity> list = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = DnDbHelper.getDBHelper(mContext).openLink();
            String sel = "select * from qc_excel";
            cursor = sql.rawQuery(sel, new String[]{});
            if (cursor.getCount() > 0) {
                int index_name = cursor.getColumnIndex("name");
                int index_url = cursor.getColumnIndex("url");
                while (cursor.moveToNext()) {
                    String name = cursor.getString(index_name);
                    String url = cursor.getString(index_url);
                    LogModel.i(TAG, name + "," + url);
                    Map<String, Object> map = new HashMap<>();
                    map.put("name", name);
                    map.put("url", url);
                    rows.add(map);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The connection is closed in finally, so it is released even when the query throws.
            DnDbHelper.getDBHelper(mContext).closeLink();
        }

        for (int i = 0; i < rows.size(); i++) {
            String s = (String) rows.get(i).get("name");
            list.add(new CheckedEntity(s, false));
        }
        return list;
    }

    /**
     * 获取当前检验填加的文件 list
     */
    private List<String> getFileList() throws Exception {
        // A new list is assigned rather than cleared, so a list the worker thread handed out
        // earlier is not changed by a later reload.
        list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String sel = "select *from 'check_related_record_table'" +
                    "where mfg=? " +
                    " and pre_date=? and kind =? ";
            cursor = sql.rawQuery(sel, new String[]{mfg, pre_date, kind});
            if (cursor.getCount() > 0) {
                int index_file_name = cursor.getColumnIndex("file_name");
                while (cursor.moveToNext()) {
                    String file_name = cursor.getString(index_file_name);
                    LogModel.i(TAG, "file_name:" + file_name);
                    // Keeps only the text after the last "/", e.g. "/rec/u1_04_bolt_M1_01.xls"
                    // becomes "u1_04_bolt_M1_01.xls"; a name with no "/" is kept whole.
                    list.add(file_name.substring(file_name.lastIndexOf("/") + 1));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
        return list;
    }

    /**
     * 删除对应文件记录
     *
     * @param file 文件路径
     */
    private void deleteFile(String file) throws Exception {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String del = "delete " +
                    " from 'check_related_record_table'" +
                    "where mfg=? " +
                    " and pre_date=? and kind =? and file_name=? ";
            // Removes only the row whose stored path matches exactly; other files of the same
            // inspection stay.
            sql.execSQL(del, new String[]{mfg, pre_date, kind, file});
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }
    }

    /**
     * 保存相关记录
     */
    private void saveExcel(List<String> list) throws Exception {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(mContext).openLink();
            String del = "delete from 'check_related_record_table'" +
                    "where mfg=? " +
                    " and pre_date=? and kind =? ";
            // All rows of this inspection are deleted before the inserts, so the list passed in
            // must contain the earlier entries as well as the new ones.
            sql.execSQL(del, new String[]{mfg, pre_date, kind});
            // One timestamp is taken per call, so every row written in the same batch gets the
            // same check_time.
            String check_time = FormatModel.dataFormat(0);
            try {
                // The inserts run in one transaction, so the new rows are committed together or
                // not at all.
                sql.beginTransaction(); //手动设置开始事务
                for (int i = 0; i < list.size(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("mfg", mfg);
                    cv.put("pre_date", pre_date); //检验日期
                    cv.put("kind", kind);
                    String file_name = list.get(i);
                    LogModel.i(TAG, "saveExcel:" + list.get(i));
                    cv.put("file_name", YTConstants.FILE_RECORD + file_name); //文件路径
                    cv.put("check_time", check_time); //检验时间
                    // Earlier entries are rewritten too, so they also get this batch's check_time
                    // and upload_flag "0".
                    cv.put("upload_flag", "0"); //上传标识

                    sql.insert("check_related_record_table", null, cv);
                }
                sql.setTransactionSuccessful(); //设置事务处理成功，不设置会自动回滚不提交
            } finally {
                sql.endTransaction(); //结束事务处理
            }
        } finally {
            UpDbHelper.getDBHelper(mContext).closeLink();
        }

    }

    /**
     * 更新检验结果
     */
    private void setResult(Context context) throws Exception {
        // Sets is_check to "Y" on the up_check_item row keyed by this inspection and by title as
        // check_item; nothing in this class sets it back.
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            String up = "update up_check_item  " +
                    "set is_check=? where  mfg =? and pre_date=? and kind =? and check_item=?";
            sql.execSQL(up, new Object[]{"Y", mfg, pre_date, kind, title});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }
}

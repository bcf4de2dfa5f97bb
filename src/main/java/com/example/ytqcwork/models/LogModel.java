package com.example.ytqcwork.models;

import android.os.Message;
import android.util.Log;

import com.example.ytqcwork.app.YTConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Log helper without a Context, so the DB helpers can use it too. Tags start with
 * YTConstants.FILTER ("YT**") or YTConstants.FILTER_DB ("YT##").
 */
public class LogModel {

    private static final String TAG = YTConstants.FILTER + "LogModel";

    /** APP日志文件路径 **/
    private static final String FILE_LOG = "/storage/emulated/0/Android/data/com.example.ytqcwork/files/log/";

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs the stack trace of e (Exception, IOException, SQLException, NameNotFoundException...).
     */
    public static void printLog(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }

    /**
     * Text of msg.obj: the String itself, String.valueOf for any other object (Exception, Integer),
     * "" for a null message or obj. Never throws.
     */
    public static String getMsg(Message msg) {
        if (msg == null || msg.obj == null) return "";
        if (msg.obj instanceof String) return (String) msg.obj;
        return String.valueOf(msg.obj);
    }

    /**
     * 保存日志到本地文件: writes data to FILE_LOG + name_yyyyMMddHHmmss.txt.
     */
    public static void save(byte[] data, String name) throws IOException {
        File dir = new File(FILE_LOG);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        File file = new File(dir, name + "_" + FormatModel.dataFormat(10) + ".txt");
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
        i(TAG, "save:" + file.getPath());
    }
}

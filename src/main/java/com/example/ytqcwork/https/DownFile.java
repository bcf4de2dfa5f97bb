/*
 * Reads the list of sheet names and URLs from the local download database, then fetches each file
 * in order over the shared OkHttp client and writes it into the download folder. getFiles closes
 * its cursor and database link before any network call, so no link is held during downloads. Each
 * file gets its own try, so progress and failures are reported one file at a time.
 */
package com.example.ytqcwork.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.models.LogModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the sheet files listed in Dn qc_excel to YTConstants.FILE_DOWNLOAD + name + ".xls",
 * where Sheet15Fragment copies them from. Runs on the caller's worker thread.
 */
public class DownFile {
    private static final String TAG = "YT**DownFile";

    /**
     * handler is the caller's main handler: 61 shows the progress text, 90 toasts a file that
     * failed. A failed file does not stop the others; the caller hides the dialog (62) itself.
     */
    public static void downByUrl(Context context, Handler handler) {
        // The list is read fully into memory first. With an empty table the loop never runs and no
        // message is sent.
        List<String[]> files = getFiles(context);
        File dir = new File(YTConstants.FILE_DOWNLOAD);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        for (int i = 0; i < files.size(); i++) {
            String name = files.get(i)[0];
            String url = files.get(i)[1];
            // The counter is 1-based for display: the second of five files shows (2/5).
            handler.sendMessage(handler.obtainMessage(61, "表单下载中(" + (i + 1) + "/" + files.size() + ")"));
            try {
                // An existing file of the same name is truncated and rewritten. If two rows share
                // a name, only the later download remains.
                down(url, new File(dir, name + ".xls"));
            } catch (Exception e) {
                LogModel.printLog(TAG, e);
                handler.sendMessage(handler.obtainMessage(90, name + ".xls 下载失败:" + e.getMessage()));
            }
        }
    }

    private static List<String[]> getFiles(Context context) {
        List<String[]> files = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DnDbHelper.getDBHelper(context).openLink();
            // The column indexes are looked up by name once, outside the row loop.
            cursor = db.rawQuery("select name,url from qc_excel", new String[]{});
            int index_name = cursor.getColumnIndex("name");
            int index_url = cursor.getColumnIndex("url");
            while (cursor.moveToNext()) {
                files.add(new String[]{cursor.getString(index_name), cursor.getString(index_url)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DnDbHelper.getDBHelper(context).closeLink();
        }
        return files;
    }

    private static void down(String url, File file) throws IOException {
        LogModel.i(TAG, "url:" + url);
        Request request = new Request.Builder().url(url).build();
        Response response = OkHttpModel.getInstance().okHttpClient.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an IOException, so the caller's catch reports it like a
                // network failure.
                throw new IOException("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            if (body == null) throw new IOException("empty body");
            InputStream is = body.byteStream();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Copies in 8192-byte chunks until read returns -1 at end of stream, so a large
                // file never sits wholly in memory.
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } finally {
                // fos is closed before the input stream. If the copy throws midway, whatever was
                // written so far stays on disk.
                fos.close();
                is.close();
            }
            LogModel.i(TAG, "save:" + file.getPath());
        } finally {
            // Releases the connection on every path, including the status and empty-body throws.
            response.close();
        }
    }
}

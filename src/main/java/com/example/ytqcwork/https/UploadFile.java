/*
 * Reads the whole up_picture queue in _id order, then walks it. A row whose path is not an
 * existing file is deleted without upload. Otherwise the file is posted with the employee id and a
 * token, and its row is deleted only after the server replies with code 0. The token is fetched
 * once, on the first file that exists, and reused for the rest. The database link is opened and
 * closed around each query or delete, so none is held during network calls.
 */
package com.example.ytqcwork.https;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.UserModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Sends the files queued in Up up_picture (photos, signatures, sheet copies) to
 * HttpSettings.QC_PHOTO, one multipart request per file under its own file name, and removes each
 * queue row the server accepted. Runs on a worker thread.
 */
public class UploadFile {
    private static final String TAG = "YT**UploadFile";
    private final Context context;

    public UploadFile(Context context) {
        this.context = context;
    }

    /**
     * A row whose file is gone is dropped. The first failed upload throws; its row and the rows
     * after it stay queued.
     */
    public void upPhoto() throws Exception {
        // Rows are loaded first so the database link is closed again before any upload starts.
        List<String[]> rows = getRows();
        LogModel.i(TAG, "up_picture:" + rows.size());
        if (rows.size() == 0) {
            return;
        }
        String token = null;
        for (String[] row : rows) {
            String id = row[0];
            String fileName = row[1];
            File file = new File(fileName == null ? "" : fileName);
            if (!file.isFile()) {
                LogModel.i(TAG, "missing:" + fileName);
                deleteRow(id);
                continue;
            }
            // Fetched lazily, so a queue holding only missing files needs no token request.
            if (token == null) {
                token = JSONObject.parseObject(DownApi.getToken(context)).getString("token");
            }
            send(token, file);
            // The row is removed only after send returns, so a file whose reply is lost is sent
            // again on the next run.
            deleteRow(id);
        }
    }

    private void send(String token, File file) throws Exception {
        // Every file goes up as application/octet-stream whatever its type; the server learns its
        // name from the "file" part.
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("empl", UserModel.getUser(context))
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url(HttpSettings.QC_PHOTO)
                .addHeader("Authorization", token)
                .post(body)
                .build();
        JSONObject jsonObject = OkHttpModel.getInstance().reply(context, request);
        // code 0 means accepted; any other code throws with the server's message, which stops the
        // loop.
        int code = jsonObject.getInteger("code");
        String message = jsonObject.getString("message");
        if (code != 0) {
            throw new Exception(file.getName() + ":" + message + "," + code);
        }
        LogModel.i(TAG, "uploaded:" + file.getName());
    }

    private List<String[]> getRows() {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // Ordering by _id makes the stop point predictable: every row before a failure has
            // already been handled.
            cursor = sql.rawQuery("select _id,file_name from up_picture order by _id", new String[]{});
            int index_id = cursor.getColumnIndex("_id");
            int index_file_name = cursor.getColumnIndex("file_name");
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(index_id), cursor.getString(index_file_name)});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            UpDbHelper.getDBHelper(context).closeLink();
        }
        return rows;
    }

    private void deleteRow(String id) {
        try {
            SQLiteDatabase sql = UpDbHelper.getDBHelper(context).openLink();
            // The id is bound as a parameter, so its text is never spliced into the SQL.
            sql.execSQL("delete from up_picture where _id=?", new String[]{id});
        } finally {
            UpDbHelper.getDBHelper(context).closeLink();
        }
    }
}

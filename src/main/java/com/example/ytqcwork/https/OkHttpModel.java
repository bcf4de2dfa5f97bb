/*
 * Holds one lazily created instance whose OkHttpClient has connect, read and write timeouts of
 * LOAD_TIME seconds, so callers share one connection pool. reply executes a request on the calling
 * thread and turns a successful body into a fastjson object, mapping each failure to an exception
 * whose message starts with a localized string. download enqueues a GET and streams the body to a
 * file, reporting progress and outcome through OnDownloadListener. UploadFile goes through reply,
 * while KyModel builds its own calls on okHttpClient.
 */
package com.example.ytqcwork.https;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.models.HttpModel;
import com.example.ytqcwork.models.LogModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One shared OkHttpClient for the app (timeouts YTConstants.LOAD_TIME seconds) and the file
 * download used by the upgrade screen.
 */
public class OkHttpModel {
    private static final String TAG = "YT**OkHttpModel";

    private static OkHttpModel okHttpModel;

    /**
     * Public so callers can build their own calls on the shared client, as KyModel does.
     */
    public OkHttpClient okHttpClient;

    private OkHttpModel() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(YTConstants.LOAD_TIME, TimeUnit.SECONDS)
                .readTimeout(YTConstants.LOAD_TIME, TimeUnit.SECONDS)
                .writeTimeout(YTConstants.LOAD_TIME, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized so that two threads calling it first at the same time still get one instance.
     */
    public static synchronized OkHttpModel getInstance() {
        if (okHttpModel == null) {
            okHttpModel = new OkHttpModel();
        }
        return okHttpModel;
    }

    /**
     * Runs the request on this thread and returns its reply as JSON (its code is the caller's to
     * check). A network failure or a non-2xx status throws net_error_retry; a body that is not JSON
     * throws net_data_error.
     */
    public JSONObject reply(Context context, Request request) throws Exception {
        Response response;
        try {
            // execute blocks until the reply arrives or a timeout hits; on Android it must run off
            // the main thread.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {
            LogModel.printLog(TAG, e);
            throw new Exception(context.getString(R.string.net_error_retry) + e.getMessage());
        }
        // isSuccessful is true for codes 200 to 299. The response is closed here because its body
        // will not be read.
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception(context.getString(R.string.net_error_retry) + "Unexpected code " + response);
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) throw new AssertionError();
        // string() reads the whole body into memory as text.
        String get = responseBody.string();
        responseBody.close();
        response.close();
        // The raw text is appended to the message so that a server error page shows up to the user
        // or in the log.
        if (!HttpModel.isJson(get)) throw new Exception(context.getString(R.string.net_data_error) + get);
        return JSONObject.parseObject(get);
    }

    /**
     * Downloads url into destDir + fileName on OkHttp's own thread. The listener is called on that
     * thread: onDownloading with the percent (0..100) each time it changes, then either
     * onDownloadSuccess with the file or onDownloadFailed.
     */
    public void download(final String url, final String destDir, final String fileName, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogModel.printLog(TAG, e);
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    File dir = new File(destDir);
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }
                    File file = new File(dir, fileName);
                    ResponseBody body = response.body();
                    if (body == null) throw new IOException("empty body");
                    // contentLength is -1 when the server sends no length; then no progress is
                    // reported, but the file is still written.
                    long total = body.contentLength();
                    InputStream is = body.byteStream();
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long sum = 0;
                        // last starts at -1 so the first chunk always reports its percent, even 0.
                        int last = -1;
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            if (total > 0) {
                                // Integer percent: with total 2,000,000 and sum 1,000,000 this
                                // gives 50. Later chunks that leave the percent unchanged are
                                // skipped by the check below, so each new value is reported once.
                                int progress = (int) (sum * 100 / total);
                                if (progress != last) {
                                    last = progress;
                                    listener.onDownloading(progress);
                                }
                            }
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                        is.close();
                    }
                    LogModel.i(TAG, "download:" + file.getPath());
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    LogModel.printLog(TAG, e);
                    listener.onDownloadFailed(e);
                } finally {
                    // Closing here releases the connection whether the download succeeded or not.
                    response.close();
                }
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}

/*
 * Builds the camera's target file inside the picture folder. It creates that folder first if
 * needed, then names the file from four bundle strings and a timestamp.
 */
package com.example.ytqcwork.models;

import android.os.Bundle;

import com.example.ytqcwork.app.YTConstants;

import java.io.File;

public class PhotoModel {

    private static final String TAG = "YT**PhotoModel";

    /**
     * Camera target file: FILE_PICTURE + user_04_<photo_mark>_<mfg>_<photo_position>_<yyyyMMddHHmmss>.jpg.
     */
    public static File getPhotoFile(Bundle bundle) {
        File dir = new File(YTConstants.FILE_PICTURE);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        // A missing key gives null, which Java string concatenation writes into the name as the
        // text "null".
        String user = bundle.getString("user");
        String photo_mark = bundle.getString("photo_mark");
        String mfg = bundle.getString("mfg");
        String photo_position = bundle.getString("photo_position");
        String fileName = user + "_04_" + photo_mark + "_" + mfg + "_" + photo_position + "_" + FormatModel.dataFormat(10) + ".jpg";
        LogModel.i(TAG, "filename:" + fileName);
        return new File(dir, fileName);
    }
}

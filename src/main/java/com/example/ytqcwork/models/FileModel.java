package com.example.ytqcwork.models;

import java.io.File;

public class FileModel {

    private static final String TAG = "YT**FileModel";

    /**
     * Deletes a file, or a directory with everything in it. A missing path does nothing.
     */
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
        boolean deleted = file.delete();
        LogModel.i(TAG, "delete " + file.getPath() + ":" + deleted);
    }
}

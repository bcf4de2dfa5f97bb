package com.example.ytqcwork.models;

import android.content.Context;
import android.widget.Toast;

public class ToastModel {

    /**
     * Builds a long toast without showing it; callers call show().
     */
    public static Toast makeLong(Context context, String msg) {
        return Toast.makeText(context, msg, Toast.LENGTH_LONG);
    }
}

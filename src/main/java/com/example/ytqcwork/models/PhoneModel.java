package com.example.ytqcwork.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class PhoneModel {

    /**
     * [0] = model, [1] = sdk.
     */
    public static String[] GetPhoneInfo() {
        return new String[]{Build.MODEL, String.valueOf(Build.VERSION.SDK_INT)};
    }

    /**
     * [0] = device id (Android ID), [1] = sim, [2] = imsi; sim and imsi are not read (no telephony).
     */
    @SuppressLint("HardwareIds")
    public static String[] GetPhoneManage(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new String[]{android_id, "", ""};
    }
}

/*
 * Reads this app's own package information: its version name and code, and a SHA-1 fingerprint of
 * its signing certificate, which is logged and returned as hex.
 */
package com.example.ytqcwork.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppModel {

    private static final String TAG = "YT**AppModel";

    /**
     * "name" = versionName, "code" = versionCode as text.
     */
    public static Bundle getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Bundle bundle = new Bundle();
        bundle.putString("name", info.versionName);
        // versionCode is an int and is stored as text so that both Bundle entries are strings.
        bundle.putString("code", String.valueOf(info.versionCode));
        return bundle;
    }

    /**
     * Hex SHA-1 of the first signing certificate, "" when the app has none.
     */
    @SuppressWarnings("deprecation")
    public static String getSign(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // GET_SIGNATURES is needed for info.signatures to be filled; the flag is deprecated, hence
        // the suppression.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        Signature[] signatures = info.signatures;
        String sign = "";
        if (signatures != null && signatures.length > 0) {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps a negative byte from sign-extending: -1 gives 255 and prints as
                // "FF". So a 20-byte digest always gives 40 characters.
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            sign = sb.toString();
        }
        LogModel.i(TAG, "sign:" + sign);
        return sign;
    }
}

/*
 * Names the app's single private preferences file and the keys kept in it, so every caller reads
 * and writes one shared store.
 */
package com.example.ytqcwork.models;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preferences and their keys.
 */
public class SharedModel {

    private static final String SP_NAME = "ytqcwork";

    /** 同步(KY)日期 yyyy-MM-dd **/
    public static final String KY_TIME = "ky_time";
    /** 记住密码 boolean **/
    public static final String REMEMBER_PWD = "remember_pwd";
    /** 员工号 **/
    public static final String USER = "user";
    /** 密码 **/
    public static final String PASSWORD = "password";
    /** 密码连续错误次数 int **/
    public static final String CNT = "cnt";

    /**
     * The file is looked up by name on each call, so any Context of this app reaches the same
     * data.
     */
    public static SharedPreferences getSP(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}

/*
 * Reads the stored employee number and wrong-password count from preferences, and checks login
 * input by throwing an Exception that carries a message.
 */
package com.example.ytqcwork.models;

import android.content.Context;
import android.text.TextUtils;

public class UserModel {

    /** 当前员工号 **/
    public static String getUser(Context context) {
        // Returns "" when no employee number has been stored yet.
        return SharedModel.getSP(context).getString(SharedModel.USER, "");
    }

    /** 员工号: 5位数字 **/
    public static void checkUser(String user) throws Exception {
        // isEmpty catches null before matches runs; the pattern then needs exactly five ASCII
        // digits, so "1234" and "12a45" both fail.
        if (TextUtils.isEmpty(user) || !user.matches("^[0-9]{5}$")) {
            throw new Exception("员工号不正确");
        }
    }

    public static void checkPassword(String password) throws Exception {
        if (TextUtils.isEmpty(password)) {
            throw new Exception("密码不能为空");
        }
    }

    /** 密码连续错误次数 **/
    public static int getCnt(Context context) {
        // Returns 0 when nothing has been counted yet.
        return SharedModel.getSP(context).getInt(SharedModel.CNT, 0);
    }
}

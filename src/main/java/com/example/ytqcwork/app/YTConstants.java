/*
 * Holds app-wide settings as static fields: debug switches, log tag prefixes, a one-second
 * interval, lock and wait counts, fixed storage paths under the app's external data directory, and
 * quality-check plan codes. TIME_INTERVAL serves CrashActivity both as its countdown tick and as
 * the divisor that turns milliseconds into seconds. Many fields are not final, so any code can
 * reassign them at run time.
 */
package com.example.ytqcwork.app;

/**
 * The class is only a holder for these statics. Each path built from FILE_BASE ends in a slash, so
 * a file name can be appended directly.
 */
public final class YTConstants {
    /**
     * 是否调试
     **/
    public static boolean isDebug = false;//true:调试，false:取消

    /**
     * 调试DB
     **/
    public static boolean dbDebug = true;//true:调试，false:取消

    /**
     * Log 开头
     **/
    public static final String FILTER = "YT**";

    public static final String FILTER_DB = "YT##";

    /**1秒**/
    public static final long TIME_INTERVAL = 1000;

    /**
     * DES密钥
     **/
    public static String DESKey = "YOUR_KEY";

    /**
     * 密码错误锁定次数
     **/
    public static int PwdCnt = 4;

    public static String IV = "qaEDrfYHjhoiPJ*&";

    /**
     * 数据等待时间
     **/
    public static int LOAD_TIME = 20;

    /**
     * 滚动条列表宽度
     */
    public static int COLUMN_WIDTH = 20;

    public static final int DIALOG_THEME = 3;//Dialog主题

    /**文件路径始端**/
    private static final String FILE_BASE = "/storage/emulated/0/Android/data/com.example.ytqcwork/";
    /**FileProvider authority**/
    public static final String FILE_PROVIDER_PATH = "com.example.ytqcwork.provider";
    /**APP数据库文件路径**/
    public static final String FILE_DATABASE = FILE_BASE + "files/database/";
    /**
     * APP录音、拍照、下载文件缓存目录，放在cache目录下
     *
     * App如果希望用户能经常访问到相关数据，则文件应该存放到外部存储(getExternalFilesDir)中；
     * 反之，如果只是临时数据，或者没有必要让用户访问到的数据，应该存放在外部存储的cache文件夹(getExternalCacheDir)中。
     * 用户卸载应用后，放在cache中的数据会随着应用的卸载而被删除，释放了用户的空间。
     **/
    /**APP拍照录像路径**/
    public static final String FILE_RECORD = FILE_BASE + "cache/record/";
    /**APP拍照静态图路径**/
    public static final String FILE_PICTURE = FILE_BASE + "cache/picture/";
    /**APP文件下载路径**/
    public static final String FILE_DOWNLOAD = FILE_BASE + "cache/download/";
    /**APP数据交换路径**/
    public static final String FILE_EXPORT = FILE_BASE + "cache/export/";


    /****业务参数****/

    /**质检计划**/
    public static String QC_PLAN = "qc_plan";
    //公司内检
    public static String PLAN_GS = "1";
    //公司外检
    public static String PLAN_MT = "2";



    /**
     * The private constructor prevents instances; every member is static.
     */
    private YTConstants() {
    }
}

package com.example.ytqcwork.https;

/**
 * Server addresses. Every URL is built from BASE (which ends with "/"); setBase changes the
 * server and recomputes all of them.
 */
public class HttpSettings {

    /** 服务器地址 **/
    public static String BASE = "http://127.0.0.1:8089/";

    /** 令牌(token + 会话密钥) **/
    public static String QC_LOGIN;
    /** 资料下载 **/
    public static String QC_DOWNLOAD;
    /** 检查结果上传 **/
    public static String QC_UPLOAD;
    /** 作番检查项目下载 (DownItem) **/
    public static String QC_ITEM;
    /** 照片上传 (UploadFile) **/
    public static String QC_PHOTO;
    /** 用户注册 (表单 POST, type=3) **/
    public static String url_register;
    /** 密码重置网页 **/
    public static String pwd_lost;
    /** 安装包下载 **/
    public static String apk_download;
    /** 快检(KY)每日检查 **/
    public static String KY;
    /** 检测网页 **/
    public static String DETECT;

    static {
        setBase(BASE);
    }

    public static void setBase(String base) {
        BASE = base.endsWith("/") ? base : base + "/";
        QC_LOGIN = BASE + "qc/token";
        QC_DOWNLOAD = BASE + "qc/download";
        QC_UPLOAD = BASE + "qc/upload";
        QC_ITEM = BASE + "qc/item";
        QC_PHOTO = BASE + "qc/photo";
        url_register = BASE + "app/register";
        pwd_lost = BASE + "web/pwd_lost";
        apk_download = BASE + "app/download";
        KY = BASE + "ky/check";
        DETECT = BASE + "web/detect";
    }
}

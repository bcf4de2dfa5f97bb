/*
 * Downloads a newer APK of this app and hands it to the system installer. initData starts a
 * download at once when the launching intent carries flag 1, and the upgrade button starts one on
 * demand. upgradeApp runs the download on a worker thread whose listener posts numbered messages
 * to the main-thread handler, which moves the progress bar or closes the dialog. On success,
 * installApk checks the unknown-sources grant on Android 8.0 and above, sends the user to settings
 * when it is missing, and resumes in onActivityResult. install starts the installer only after
 * isOwnPackageArchive accepts the file, then kills the process 500 ms later.
 */
package com.example.ytqcwork.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.https.OkHttpModel;
import com.example.ytqcwork.models.FileModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.ToastModel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UpgradeActivity extends LocaleActivity {
    private static final String TAG = "YT**UpgradeActivity";

    /**
     * Full path of the downloaded file, built in initData from YTConstants.FILE_DOWNLOAD and
     * apk_name. upgradeApp deletes it and install reads it, so initData must have run before
     * either.
     */
    private String apk_path;
    private String apk_name = "app.apk";

    /**
     * The dialog and its three views are rebuilt on every upgradeApp call; the handler always
     * writes to the latest set.
     */
    private AlertDialog alertDialog;
    private TextView tv_l, tv_r;
    private ProgressBar pb;

    /**
     * Bound to the main looper so worker-thread callbacks can touch views. Codes: 1 download done,
     * 2 progress with obj a boxed int 0–100, 3 close the dialog, 90 close it and toast the error.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity starts finishing are dropped, so no view or
            // dialog of a closing window is touched.
            if(isFinishing()){
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 1://下载完成
                    if(alertDialog!=null) alertDialog.cancel();
                    installApk();
                    break;
                case 2://下载中
                    // obj is the Integer posted by onDownloading; a value of 42 shows "42%",
                    // "42/100" and a bar at 42 of 100.
                    int progress= Integer.parseInt(msg.obj.toString());
                    tv_l.setText(progress+"%");
                    tv_r.setText(progress+"/100");
                    pb.setProgress(progress);
                    break;
                case 3:
                    if(alertDialog!=null) alertDialog.cancel();
                    break;
                case 90:
                    if(alertDialog!=null) alertDialog.cancel();
                    ToastModel.makeLong(UpgradeActivity.this,LogModel.getMsg(msg)).show();
                    break;
            }
        }
    };

    @Override
    protected int getContentViewId() {
        return R.layout.activity_upgrade;
    }

    @Override
    protected void initData() {
        super.initData();
        try {
            apk_path = YTConstants.FILE_DOWNLOAD+apk_name;
            // The default of 0 means opening the page alone downloads nothing; only 1 starts a
            // download straight away.
            int flag=getIntent().getIntExtra("flag",0);
            LogModel.i(TAG,"flag:"+flag);
            if(1==flag){
                upgradeApp();
            }
        } catch (Exception e) {
            LogModel.printLog(TAG,e);
            // Message 90 is queued, so the error toast appears after initData has returned.
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        }

        Button bt_upgrade=findViewById(R.id.bt_upgrade);
        bt_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeApp();
            }
        });
    }

    /**
     * The lock covers only building the dialog, because the download runs on its own thread
     * outside it. Each call shows a fresh dialog and starts another download.
     */
    public synchronized void upgradeApp(){
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_pb_horizontal, null);
        tv_r=view.findViewById(R.id.tv_r);
        tv_l=view.findViewById(R.id.tv_l);
        pb=view.findViewById(R.id.pb);
        pb.setMax(100);
        alertDialog = new AlertDialog.Builder(this,YTConstants.DIALOG_THEME).setView(view).setTitle("安装包下载中...").create();
        alertDialog.setCanceledOnTouchOutside(false);
        // Back may cancel the dialog, but nothing here stops the download thread when that
        // happens.
        alertDialog.setCancelable(true);
        alertDialog.show();

        new Thread() {
            @Override
            public void run() {
                // Any old file at apk_path is deleted before the new download writes under the
                // same name.
                try {
                    //此处要处理下载逻辑
                    FileModel.delete(apk_path);

                    String url = HttpSettings.apk_download;
                    LogModel.i(TAG,"url:"+url);
                    // The directory and file name must match apk_path.
                    OkHttpModel.getInstance().download(url, YTConstants.FILE_DOWNLOAD, apk_name, new OkHttpModel.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            handler.sendMessage(handler.obtainMessage(1));
                        }

                        @Override
                        public void onDownloading(int progress) {
                            handler.sendMessage(handler.obtainMessage(2,progress));
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            // On failure, handler code 90 closes the dialog and shows this text
                            // followed by the exception.
                            handler.sendMessage(handler.obtainMessage(90,"安装包下载失败！\n请稍后重试！\n"+e.toString()));
                        }
                    });
                } catch (Exception e) {
                    LogModel.printLog(TAG,e);
                    handler.sendMessage(handler.obtainMessage(90,e.toString()));
                }
            }
        }.start();
    }

    /**
     * 安装应用的流程：
     * 1.8.0以下: 直接安装
     * 2.8.0及以上：
     *      1）先获取是否有安装未知来源应用的权限
     *      2）有权限，开始安装应用程序
     *      3）没有权限，跳转设置开启安装未知来源权限的界面，引导用户开启权限，再允许安装应用
     */
    private void installApk() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0及以上
                // Reports whether the user has allowed this app to install packages, a per-app
                // setting that exists from API 26.
                boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (haveInstallPermission) {//有权限
                    install(apk_path);
                } else {
                    new AlertDialog.Builder(this).setMessage("安装应用需要打开安装未知来源应用权限，请开启权限").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //此方法需要API>=26才能使用
                            Uri packageUri = Uri.parse("package:" + getPackageName());
                            // Request code 153 is the one onActivityResult matches to resume
                            // installing.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                            //此为设置完成后返回到获取界面
                            startActivityForResult(intent, 153);
                        }
                    }).show();
                }
            } else {//8.0以下
                install(apk_path);
            }
        } catch (Exception e) {
            LogModel.printLog(TAG,e);
            handler.sendMessage(handler.obtainMessage(90,e.toString()));
        } finally {
            // Code 3 is queued on every path, so the progress dialog is closed even after the
            // settings prompt or the installer was started.
            handler.sendMessage(handler.obtainMessage(3));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns without a result, so the grant itself decides. Without it a
        // toast asks to enable the permission and retry.
        if (requestCode == 153) {
            LogModel.i(TAG, "resultCode：" + resultCode);
            if (getPackageManager().canRequestPackageInstalls()) {
                install(apk_path);
            } else {
                handler.sendMessage(handler.obtainMessage(90,"开启权限异常，请开启后重试"));
            }
        }
    }

    /**
     * Checks the archive, makes it readable to the installer, starts the installer and then ends
     * this process. Errors are only logged.
     */
    public void install(String downloadApk) {
        try {
            File file = new File(downloadApk);
            // A file that fails the check stops here with an error toast, and no installer is
            // started.
            if (!isOwnPackageArchive(file)) {
                handler.sendMessage(handler.obtainMessage(90,"安装包校验失败！\n请稍后重试！"));
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // chmod 644 makes the file readable by other apps, which the plain file Uri used
                // below 7.0 relies on. start() does not wait for chmod, and an IOException is only
                // logged.
                String[] cmds = {"chmod", "644", file.getPath()};
                ProcessBuilder builder = new ProcessBuilder(cmds);
                builder.start();
            } catch (IOException e) {
                LogModel.printLog(TAG, e);
            }

            //注意适配N（7.0）以上系统
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // "这是在AndroidManifest.xml里面配置的authorities"
                // 通过FileProvider创建一个content类型的Uri
                apkUri = FileProvider.getUriForFile(this, YTConstants.FILE_PROVIDER_PATH, file);
            } else {//7.0以下
                apkUri = Uri.fromFile(file);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Every activity that resolves the install intent gets an explicit read and write
            // grant on the Uri.
            List<ResolveInfo> resolveLists = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // 然后全部授权
            for (ResolveInfo resolveInfo : resolveLists) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            startActivity(intent);

            // Posted to the main looper, this runs 500 ms after the installer starts and kills
            // this app's own process. The installer runs in its own process and carries on.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //杀死该应用进程
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e){
                        LogModel.printLog(TAG,e);
                    }
                }
            }, 500);
        } catch (Exception e) {
            // Failures here are only logged: no toast and no code 90 is sent.
            LogModel.printLog(TAG, e);
        }
    }

    /**
     * Returns true only when the archive parses, names this app's package, and its signature array
     * equals the installed app's element by element, in the same order. A null archive, a
     * different package, an installed app with no signatures, or a failed lookup all give false.
     */
    private boolean isOwnPackageArchive(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && own.signatures.length > 0
                    && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            LogModel.printLog(TAG, e);
            return false;
        }
    }
}

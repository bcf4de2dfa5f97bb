/*
 * Runs the login screen: taps on login and register post numbered messages to a background
 * HandlerThread, whose handler does the slow work and reports back by posting messages or
 * runnables to the main-thread handler, which shows toasts, progress and dialogs. Login runs the
 * ky() check unless the saved KY_TIME equals the current FormatModel.dataFormat(4) string; a
 * passing check stores that string and posts message 2 to run login(). login() checks the device
 * ID, the expiry date and the DES-encrypted password against the bundle that getUserInfo() loads,
 * and posts message 11 to download data and retry when the record is missing or expired. The
 * fields user and bundle are written on both threads.
 */
package com.example.ytqcwork.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ytqcwork.R;
import com.example.ytqcwork.app.YTConstants;
import com.example.ytqcwork.data.CheckPlanData;
import com.example.ytqcwork.data.UserData;
import com.example.ytqcwork.db.DnDbHelper;
import com.example.ytqcwork.db.UpDbHelper;
import com.example.ytqcwork.https.DownApi;
import com.example.ytqcwork.https.DownFile;
import com.example.ytqcwork.https.HttpSettings;
import com.example.ytqcwork.https.MyHTTPSCon;
import com.example.ytqcwork.lib.MyDES;
import com.example.ytqcwork.models.AppModel;
import com.example.ytqcwork.models.FileModel;
import com.example.ytqcwork.models.FormatModel;
import com.example.ytqcwork.models.HttpModel;
import com.example.ytqcwork.models.KyModel;
import com.example.ytqcwork.models.LogModel;
import com.example.ytqcwork.models.SharedModel;
import com.example.ytqcwork.models.ToastModel;
import com.example.ytqcwork.models.UserModel;
import com.example.ytqcwork.widget.DialogModel;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends LocaleActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener{

	private static final String TAG = "YT**LoginActivity";

	// 主线程消息类型
	private static final int Message_Confirm = 21;
	/**
	 * Codes for the main-thread handler; the child handler uses its own codes 1, 2, 11 and 21, so
	 * Message_Confirm sharing 21 with registration does not clash because each goes to a different
	 * Handler.
	 */
	private static final int Message_Toast_Always = 61;
	private static final int Message_Toast_Cancel = 62;
	private static final int Pop = 80;
	private static final int Message_Toast_Long = 90;

	// Handler
	private Handler childHandler;
	/**
	 * Started in initThread() and quit in onDestroy(); childHandler runs login, download and
	 * registration work on it, one message at a time.
	 */
	private HandlerThread thread;

	// UI控件
	private EditText et_user,et_password,et_id;
	private CheckBox cb_remember,cb_show;
	private Button bt_login,bt_lost_pwd,bt_register;
	private TextView tv_sync_time,tv_version;

	// 全局变量
	private String user; // 当前员工号
	/**
	 * Shown in et_id and DES-encrypted before being passed to the password reset page.
	 */
	private String android_id;// android id
	/**
	 * phoneInfo[0] is matched against the bundle's imei values in login() and sent as imei to the
	 * upload page in ky().
	 */
	private String[] phoneInfo; // 设备信息
	private String app_version; // app版本
	/**
	 * Local user record from UserData.getUserInfo(); getUserInfo() sets it to null when the record
	 * belongs to another employee, and login() treats null as a missing database.
	 */
	private Bundle bundle;// 手机存储数据
	private MyDES des; // DES加密算法

	// 初始化
	@Override
	protected int getContentViewId() {
		return R.layout.activity_login;
	}

	@Override
	protected void onResume() {
		super.onResume();
		getUserInfo();
	}

	@Override
	protected void initData() {
		try{
			// A failure here is only logged, so the device and version setup below still runs.
			DnDbHelper.getDBHelper(this).openLink();
			DnDbHelper.getDBHelper(this).closeLink();
			UpDbHelper.getDBHelper(this).openLink();
			UpDbHelper.getDBHelper(this).closeLink();
		}catch (Exception e){
			LogModel.printLog(TAG,e);
		}

		try{
			// 获取Android ID
			android_id = UserData.getImei(this);
			LogModel.i(TAG,"android_id:" + android_id);
			et_id.setText(android_id);

			// 获取电话信息
			phoneInfo = UserData.getPhoneInfo(this);

			// 获取版本信息
			Bundle version = AppModel.getAppVersion(this);
			// The version name is kept for checkVersion() and registration; the label shows
			// name-code.
			app_version = version.getString("name");
			tv_version.setText(app_version+"-"+version.getString("code"));

			// 初始化子线程
			des = new MyDES();
			AppModel.getSign(this);
			// The thread starts after des is set, because registration running on it encrypts with
			// des.
			initThread();
		}catch (Exception e){
			LogModel.printLog(TAG,e);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops messages still queued; a message already running stops early
		// through its isFinishing() check.
		thread.quit();
	}

	// 初始化子线程
	private void initThread(){
		this.thread = new HandlerThread("thread");
		this.thread.start();
		this.childHandler = new Handler(this.thread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Work that arrives while the activity is finishing is skipped.
				if (isFinishing()) {
					return false;
				}

				try {

					// 1 is the login tap, 2 runs login() without the ky() check, 11 toasts its
					// reason and then downloads data, 21 registers.
					switch(msg.what){
						case 1:// 登陆
							SharedPreferences sp = SharedModel.getSP(LoginActivity.this);
							String current_time = FormatModel.dataFormat(4);
							if(sp != null){
								String ky_time = sp.getString(SharedModel.KY_TIME,"");
								// ky() runs when KY_TIME is missing or differs from the current
								// dataFormat(4) string; a match means the check already passed for
								// that value, so login() runs directly.
								if(!(ky_time != null && ky_time.equals(current_time))){
									ky();
								}else{
									login();
								}
							}else{
								ky();
							}

							break;
						case 2:
							login();
							break;
						case 11:
							// The message object carries the reason, such as a missing or expired
							// database, shown before the download starts.
							handler.sendMessage(handler.obtainMessage(Message_Toast_Long, LogModel.getMsg(msg)));
							downloadData();
							break;
						case 21:
							createUser();
							break;
						default:
							break;
					}

				}catch (Exception e){
					LogModel.printLog(TAG,e);
				}
				return false;
			}
		});

	}

	@Override
	protected void initView() {
		et_user = findViewById(R.id.et_user);
		et_password = findViewById(R.id.et_password);
		et_id = findViewById(R.id.et_id);
		cb_remember = findViewById(R.id.cb_remember);
		cb_show = findViewById(R.id.cb_show);
		bt_login = findViewById(R.id.bt_login);
		bt_lost_pwd = findViewById(R.id.bt_lost_pwd);
		bt_register = findViewById(R.id.bt_register);
		tv_sync_time = findViewById(R.id.tv_sync_time);
		tv_version = findViewById(R.id.tv_version);
		initListener();
	}

	private void initListener(){
		cb_show.setOnCheckedChangeListener(this);
		cb_remember.setOnCheckedChangeListener(this);
		bt_login.setOnClickListener(this);
		bt_lost_pwd.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		tv_version.setOnClickListener(this);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		switch(v.getId()){
            case R.id.bt_login:
				// Login and registration go to the background thread; password reset and help open
				// directly on the UI thread.
				childHandler.sendMessage(childHandler.obtainMessage(1));
				break;
			case R.id.bt_lost_pwd:
				changePWD();
				break;
			case R.id.bt_register:
				childHandler.sendMessage(childHandler.obtainMessage(21));
				break;
			case R.id.tv_version:
				Intent it = new Intent(this,HelpActivity.class);
				startActivity(it);
				break;
		}
	}

	// 功能性方法

	/**
	 * 登陆前的KyModel验证
	 */
	private void ky(){
		try {
			user = et_user.getText().toString().trim();
			// The map holds an Integer code and a String error: 0 passes, 1 offers the upload
			// page, -1 and 2 toast the error, and any other code does nothing. A missing code
			// fails on unboxing and the catch toasts it.
			Map<String, Object> objectMap = KyModel.getResult(user);
			int code = (Integer)objectMap.get("code");
			String error = (String)objectMap.get("error");
			// 测试
			if(YTConstants.isDebug){
				// When YTConstants.isDebug is true the check passes whatever the result was.
				code = 0;
			}
			LogModel.i(TAG,code + ":" + error);
			switch(code){
				case 0:

					SharedPreferences sp = SharedModel.getSP(LoginActivity.this);
					SharedPreferences.Editor editor = sp.edit();
					String current_time = FormatModel.dataFormat(4);
					// Later login taps with the same dataFormat(4) value skip ky().
					editor.putString(SharedModel.KY_TIME,current_time);// 保存同步登陆时间
					editor.apply();
					// Message 2 runs login() next on the same background thread.
					childHandler.sendMessage(childHandler.obtainMessage(2));
					break;
				case 1:// 需要上传
					// The dialog is built on the main thread, so it is posted to handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(LoginActivity.this).setMessage(error)
									.setPositiveButton("确认", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											new Thread(){
												@Override
												public void run() {
													try{
														String phone = phoneInfo[0];
														// The upload page receives the employee number and
														// phoneInfo[0] as query parameters and opens in a
														// browser.
														String base_url = "https://wechat.example/ky/qc_upload.php?empl="+user+"&imei="+phone;
														Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse(base_url));
														startActivity(it);
													}catch (Exception e){
														LogModel.printLog(TAG,e);
													}
												}
											}.start();
										}
									})
									.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
										}
									})
									.show();
						}
					});
					break;
				case -1:
				case 2:
					handler.sendMessage(handler.obtainMessage(Message_Toast_Long,error));
					break;
			}

		}catch (Exception e){
			LogModel.printLog(TAG,e);
			handler.sendMessage(handler.obtainMessage(Message_Toast_Long,e.toString()));
		}

	}

	/**
	 * 登陆
	 */
	private void login(){
		try{

			user = et_user.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			// 1. 用户名密码验证
			UserModel.checkUser(user);
			UserModel.checkPassword(password);
			// 2. 记住密码处理
			SharedPreferences sp = SharedModel.getSP(LoginActivity.this);
			SharedPreferences.Editor editor = sp.edit();
			// An unchecked box leaves an earlier saved password in place; it is cleared in
			// onCheckedChanged().
			if(cb_remember.isChecked()){
				editor.putBoolean(SharedModel.REMEMBER_PWD, true);// 记住密码
				editor.putString(SharedModel.PASSWORD,password);// 密码
			}
			editor.putString(SharedModel.USER, user); // 用户名
			editor.apply();

			// 3. 获取本地手机数据
			getUserInfo();
			if(bundle == null){
				childHandler.sendMessage(childHandler.obtainMessage(11, "资料库不存在"));
			}else{

				String imei = bundle.getString("imei");
				String imei2 = bundle.getString("imei2");
				String sdate = bundle.getString("sdate");
				String auth = bundle.getString("auth");
				LogModel.i(TAG,"imei:"+imei);
				LogModel.i(TAG,"phoneInfo[0]:"+phoneInfo[0]);
				if(!TextUtils.isEmpty(imei)){
					// The device must match either stored IMEI; a mismatch deletes the local
					// database.
					if (phoneInfo[0].equals(imei) || phoneInfo[0].equals(imei2)) {
						String t = FormatModel.dataFormat(0);
						if (sdate == null) {
							throw new AssertionError();
						}
						if (t == null) {
							throw new AssertionError();
						}
						// String.compareTo orders these correctly only when both strings share one
						// fixed-width layout; once the current value reaches sdate, message 11
						// downloads fresh data.
						if (t.compareTo(sdate) < 0) {
							// Encrypts the typed password with a new MyDES and compares the result
							// with the stored auth value.
							String hashedPassword = new MyDES().encrypt(password);
							if (hashedPassword.equals(auth)) {
								// A correct password resets the failure counter CNT to zero.
								editor.putInt(SharedModel.CNT, 0);
								editor.putString(SharedModel.USER,user);
								editor.apply();
								if(checkVersion()){
									handler.post(new Runnable() {
										@Override
										public void run() {
											Intent it = new Intent(LoginActivity.this, PrimaryActivity.class);
											startActivity(it);
										}
									});
								}else{
									// Local data is deleted and the user is asked to upgrade;
									// declining finishes the activity.
									deleteDownLoadDB("版本更新");
									handler.sendMessage(handler.obtainMessage(Message_Confirm, "软件新版本已发布"));
								}
							} else {
								// The count from getCnt is incremented and stored; for example,
								// with PwdCnt 3 a stored count of 3 becomes 4, which exceeds the
								// limit and deletes the database.
								int cnt = UserModel.getCnt(this);
								editor.putInt(SharedModel.CNT, ++cnt);
								editor.putString(SharedModel.USER,user);
								editor.apply();
								if(cnt > YTConstants.PwdCnt){
									deleteDownLoadDB("密码连续错误，禁止使用！");
								}else{
									handler.sendMessage(handler.obtainMessage(Message_Toast_Long, "密码错误!"));
								}
							}
						} else {
							childHandler.sendMessage(childHandler.obtainMessage(11, "资料已过期"));
						}
					} else {
						deleteDownLoadDB("非法设备！！");
					}
				}else{
					childHandler.sendMessage(childHandler.obtainMessage(11, "资料库不存在"));
				}

			}

		}catch (Exception e){
			LogModel.printLog(TAG,e);
			handler.sendMessage(handler.obtainMessage(Pop, e.toString()));
		}
	}

	// 勾选事件
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
			case R.id.cb_show:
				if(isChecked){
					et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示
				}else{
					et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());// 隐藏
				}
				break;
			case R.id.cb_remember:
				LogModel.i(TAG,"isChecked:"+isChecked);
				// Unchecking clears the flag, user and password; checking saves nothing until
				// login() runs.
				if(!isChecked){
					SharedPreferences sp = SharedModel.getSP(LoginActivity.this);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(SharedModel.REMEMBER_PWD, false);// 记住密码
					editor.putString(SharedModel.USER, "");
					editor.putString(SharedModel.PASSWORD,"");
					editor.apply();
				}
				break;
		}
	}

	/**
	 * 读取本地用户信息并显示
	 */
	public void getUserInfo(){
		try{
			bundle = UserData.getUserInfo(this);
			String flag = bundle.getString("flag");
			String employee_no = bundle.getString("employee_no");
			// The record is shown when user is still null, as on the first onResume(), or when it
			// belongs to the current user.
			if(user == null || user.equals(employee_no)){
				// Only flag "1" fills the fields; other values keep bundle but leave the UI
				// unchanged.
				if("1".equals(flag)){
					// Posted to the main thread because login() also calls getUserInfo() from the
					// background thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							et_user.setText(bundle.getString("employee_no"));
							tv_sync_time.setText("同步截止："+bundle.getString("sdate"));

							SharedPreferences sp = SharedModel.getSP(LoginActivity.this);
							boolean isRemember = sp.getBoolean(SharedModel.REMEMBER_PWD, false);
							if(isRemember){
								et_password.setText(sp.getString(SharedModel.PASSWORD,""));
								cb_remember.setChecked(true);
							}
						}
					});
				}
			}else{
				// 本地数据不属于当前员工
				bundle = null;
			}
		}catch (Exception e){
			LogModel.printLog(TAG,e);
		}
	}

	/**
	 * 版本验证
	 */
	private boolean checkVersion(){
		String version = bundle.getString("version");

		if (version == null) {
			throw new AssertionError();
		}
		// Returns true when the app version equals or is newer than the record's. Example: record
		// 1.2.10 against app 1.2.9 differs at 9 versus 10, so false; record 1.2 against app 1.2.1
		// has equal shared parts and the app has more, so true. A non-numeric part throws
		// NumberFormatException, which login() catches and shows in a dialog.
		String[] v_server = version.split("\\.");
		String[] v_phone = app_version.split("\\.");
		if(version.equals(app_version)){
			return true;
		}else{
			// The first part that differs decides; with equal parts the longer version is newer.
			for(int i=0;i<Math.min(v_phone.length,v_server.length);i++){
				if(Integer.parseInt(v_phone[i]) != Integer.parseInt(v_server[i])){
					return Integer.parseInt(v_phone[i]) > Integer.parseInt(v_server[i]);
				}
			}
			return v_phone.length > v_server.length;
		}

	}


	/**
	 * 清空db文件
	 */
	private void deleteDownLoadDB(String message){
		// Deletes the app's database folder, then toasts the reason; callers are device mismatch,
		// too many wrong passwords and a version update.
		FileModel.delete("/storage/emulated/0/Android/data/com.example.ytqcwork/files/database/");

		handler.sendMessage(handler.obtainMessage(Message_Toast_Long, message));
	}

	/**
	 * 注册
	 */
	public void createUser(){
		try {
			String[] PhoneID = UserData.getPhoneInfo(LoginActivity.this);
			// Sends type 3 and group 4 with device IDs, the app version and the DES-encrypted
			// password; the server answers with a status word handled below.
			HashMap<String,Object> hsuser = new HashMap<>();
			hsuser.put("type", "3");
			hsuser.put("empl",et_user.getText().toString());
			hsuser.put("sim",PhoneID[1]);
			hsuser.put("imei",PhoneID[0]);
			hsuser.put("imsi",PhoneID[2]);
			hsuser.put("ver",app_version);
			hsuser.put("pwd",this.des.encrypt(et_password.getText().toString()));
			hsuser.put("group","4");
			MyHTTPSCon cmd=new MyHTTPSCon(HttpSettings.url_register);
			String flag=cmd.HttpsPost(hsuser);

			String msg;
			// A null reply throws NullPointerException at the switch, and the catch toasts it.
			switch (flag) {
				case "PASS":
					handler.sendMessage(handler.obtainMessage(Message_Toast_Long, "新建用户成功！"));
					break;
				case "EXIST":
					msg = "用户已存在，新建失败！";
					handler.sendMessage(handler.obtainMessage(Pop, msg));
					break;
				case "FAIL1":
					msg = "新建用户失败(注册ID与系统登记ID不符)！";
					handler.sendMessage(handler.obtainMessage(Pop, msg));
					break;
				case "FAIL2":
					msg = "新建用户失败(Insert失败)！";
					handler.sendMessage(handler.obtainMessage(Pop, msg));
					break;
				case "FAIL":
					msg = "请确认程式是否下载错误";
					handler.sendMessage(handler.obtainMessage(Pop, msg));
					break;
				default:
					// 未知返回值直接显示
					msg = flag;
					handler.sendMessage(handler.obtainMessage(Pop, msg));
					break;
			}

		}catch (Exception e){
			LogModel.printLog(TAG,e);
			handler.sendMessage(handler.obtainMessage(Message_Toast_Long, e.toString()));
		}

	}

	/**
	 * 改密码
	 */
	private void changePWD(){
		try{

			if(!HttpModel.isNetworkAvailable(this)){
				throw new Exception("未检测到网络，无法重置密码!");
			}

			String user = et_user.getText().toString().trim();
			// Needs exactly five digits: 01234 passes, while 1234 or 12a45 throws, and the catch
			// toasts the message.
			if(TextUtils.isEmpty(user) || user.length() != 5 || !user.matches("^[0-9]*$")){
				throw new Exception("员工号不正确，无法重置密码!");
			}

			Intent intent = new Intent(this, PwdWebActivity.class);
			intent.putExtra("url",HttpSettings.pwd_lost);
			// The reset page receives the DES-encrypted android_id, not the raw value.
			intent.putExtra("imei",des.encrypt(android_id));
			intent.putExtra("user",user);
			startActivity(intent);

		}catch (Exception e){
			LogModel.printLog(TAG,e);
			handler.sendMessage(handler.obtainMessage(Message_Toast_Long,e.toString()));
		}
	}

	/**
	 * 下载资料库
	 */
	private synchronized void downloadData(){
		// Shows the progress dialog; the finally block hides it whether the download succeeds or
		// fails.
		handler.sendMessage(handler.obtainMessage(Message_Toast_Always, "资料下载中"));
		try{
			// Steps run in order: token, data, files (which report through handler), then plan;
			// after a one-second pause message 2 retries login() without ky(). A failure in any
			// step skips the retry and shows the error in a dialog.
			String token = DownApi.getToken(this);
			DownApi.getData(this,token);
			DownFile.downByUrl(this,handler);
			CheckPlanData.savePlan(this);
			Thread.sleep(1000);
			childHandler.sendMessage(childHandler.obtainMessage(2));
		}catch (Exception e){
			LogModel.printLog(TAG,e);
			handler.sendMessage(handler.obtainMessage(Pop, e.toString()));
		}finally {
			handler.sendMessage(handler.obtainMessage(Message_Toast_Cancel));
		}
	}

	// 处理方法
    final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after finish() are dropped, so no toast or dialog opens on a
			// closing screen.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case Message_Toast_Always:
					showProgressDialog(LogModel.getMsg(msg));
					break;
				case Message_Toast_Long:
					ToastModel.makeLong(LoginActivity.this,LogModel.getMsg(msg)).show();
					break;
				case Message_Toast_Cancel:
					hideProgressDialog();
					break;
				case Pop:
					// Both buttons of this dialog do nothing beyond closing it.
					DialogModel.showDialog(LoginActivity.this, LogModel.getMsg(msg),"确认","取消",new DialogModel.CustomClickListener(){
						@Override
						public void clickPositive() {

						}
						@Override
						public void clickNegative() {
						}
					});
					break;
				case Message_Confirm:
					// Sent when checkVersion() fails: the positive button opens UpgradeActivity
					// with flag 1 and the negative button closes the login screen.
					DialogModel.showDialog(LoginActivity.this, LogModel.getMsg(msg),"确认","取消",new DialogModel.CustomClickListener(){
						@Override
						public void clickPositive() {
							// 跳转升级页面，更新app
							Intent intent = new Intent(LoginActivity.this, UpgradeActivity.class);
							intent.putExtra("flag", 1);
							startActivity(intent);

						}
						@Override
						public void clickNegative() {
							finish();
						}
					});
					break;
			}

		}
	};
}

/*
 * Runs one form in three modes chosen by the "type" extra: 1 registers a user, 2 changes the saved
 * user's password and phone, and 3 resets a password by user name and phone. onCreate relabels and
 * prefills the form for the mode. submitRegister validates the fields and posts them with the
 * device IMEI to a primary and a backup address, passing the mode as the message code. The handler
 * switches on that code and reads the server's status character. On a successful change or reset
 * it updates preferences and BaseApplication and closes the screen.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;
import db.util.SqlUtils;
import app.book.db.AppHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PhonePwdRegisterActivity extends BaseActivity {

	/**
	 * onCreate sets its message for the mode, submitRegister shows it, and the handler dismisses
	 * it on every reply.
	 */
	public ProgressDialog progressDialog;

	public PhonePwdRegisterActivity() { super(); }

	/**
	 * Being static, it reaches the views, spinner and handler only through the activity passed in.
	 * The checks stop at the first failure and show a toast for it: name 4 to 20 characters, phone
	 * exactly 11, password 6 to 30, then the repeated password must match.
	 */
	public static void submitRegister(PhonePwdRegisterActivity phonePwdRegisterActivity) {
		String username = ((EditText) phonePwdRegisterActivity.findViewById(R.id.username)).getText().toString();

		Context context = phonePwdRegisterActivity.getApplicationContext();
		int duration = Toast.LENGTH_LONG;

		if(username.length() < 4 || username.length() > 20) {
			String msg = "请输入正确的用户名，最少4个最多20个汉字、字母或数字!";
			Toast toast = Toast.makeText(context, msg, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		String phone = ((EditText) phonePwdRegisterActivity.findViewById(R.id.phone)).getText().toString();
		if(phone.length() != 11) {
			String msg = "输入的手机号码错误!";
			Toast toast = Toast.makeText(context, msg, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}

		String password = ((EditText) phonePwdRegisterActivity.findViewById(R.id.password)).getText().toString();
		if(password.length() < 6 || password.length() > 30) {
			String msg = "密码设置错误，密码最少6位、最多30位字母或数字!";
			Toast toast = Toast.makeText(context, msg, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		String repassword = ((EditText) phonePwdRegisterActivity.findViewById(R.id.repassword)).getText().toString();
		if (password.equals(repassword)) {				
			Intent it = phonePwdRegisterActivity.getIntent();
			String url = "", params = "";
			String backupUrl = "";
			AppHelper.HttpClient httpClient = new AppHelper.HttpClient();
			url = ((BaseApplication) phonePwdRegisterActivity.getApplication()).dtdz("usr_man.asp",true);
			backupUrl = ((BaseApplication) phonePwdRegisterActivity.getApplication()).dtdz("usr_man.asp",false);
				
			// Every mode sends the same fields; only the Oper value added below differs.
			params = "UserName=" + AppHelper.formValue(username) + "&Password=" + AppHelper.formValue(password) + "&Tel=" + phone
						+ "&Imei=" + PrefsUtil.getImei(phonePwdRegisterActivity.getApplicationContext());
			// A missing extra means mode 1. A type outside 1 to 3 matches no case, so nothing is
			// sent and no spinner shows.
			int type=it.getIntExtra("type",1);

			switch (type) {
				case 1:
					params = SqlUtils.concat(params, "&Oper=registe");
					phonePwdRegisterActivity.progressDialog.show();
					try {
						// The last argument comes back as msg.what, which lets the handler tell
						// the three replies apart.
						httpClient.postWithFallback(url,backupUrl,params,phonePwdRegisterActivity.handler,1);
					} catch (Exception e) {
					}
					break;

				case 2:
					params = params + "&Oper=repassword";
					phonePwdRegisterActivity.progressDialog.show();
					try {
						httpClient.postWithFallback(url,backupUrl,params,phonePwdRegisterActivity.handler,2);
					} catch (Exception e) {
					}
					break;
				case 3:
					params = params + "&Oper=initpassword";
					phonePwdRegisterActivity.progressDialog.show();
					try {
						httpClient.postWithFallback(url,backupUrl,params,phonePwdRegisterActivity.handler,3);
					} catch (Exception e) {
					}
					break;
			}

		} else {
			String msg = "再次输入的密码和设置的密码不一致";
			Toast toast = Toast.makeText(context, msg, duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}


	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			Bundle b = msg.getData();
			String result = "";
			// The spinner is dismissed first, even when the request failed.
			if(!b.getBoolean("flag")){
				Toast toastbad = Toast.makeText( getApplicationContext(),"网络故障，关闭WLAN(wifi)，用移动数据(流量)再试下！",Toast.LENGTH_LONG); // 关闭WLAN(wifi)，用移动数据(流量)再试下！
				toastbad.setGravity(Gravity.CENTER, 0, 0);
				toastbad.show();
			}else {
				result = b.getString("data");

				switch (msg.what) {
					case 1:
						String str;
						// For registration '0' means success, while modes 2 and 3 treat '1' as
						// success. Any other character does nothing.
						switch (result.charAt(0)) { // 注册
							case '0':
								// The dialog's single button closes this screen so the user can
								// log in with the new account. The button is styled after show()
								// because only then does it exist.
								Button btn =
										new AlertDialog.Builder(PhonePwdRegisterActivity.this)
										.setTitle("注册成功")
										.setMessage("请用刚才注册的用户名和密码登录")
										.setPositiveButton("登录", new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												Intent myIntent = new Intent();
												myIntent.setClass(getBaseContext(), PhonePwdLoginActivity.class);
												//移去本Activity
												finish();
											}
										})
										.show().getButton(DialogInterface.BUTTON_POSITIVE);
								LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
								buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								buttonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
								buttonLayoutParams.gravity = Gravity.CENTER;
								buttonLayoutParams.setMargins(40,20,40,20);
								btn.setLayoutParams(buttonLayoutParams);

								btn.setBackground(getResources().getDrawable(R.drawable.ui_btn_blue_bg));
								btn.setTextColor(getResources().getColor(R.color.ui_white));

								break;
							case '1':
								str = "注册失败，用户名已经存在，修改用户名后再注册。";
								Toast toast1 = Toast.makeText( getApplicationContext(), str, Toast.LENGTH_LONG);
								toast1.setGravity(Gravity.CENTER, 0, 0);
								toast1.show();
								break;
							case '2':
								// substring(1) drops the status character, so a reply of "2abc"
								// shows "abc" as the name already registered.
								str="注册失败，一部手机只能注册一个用户，你的手机注册的用户名是："+result.substring(1);
								Toast toast2 = Toast.makeText( getApplicationContext(), str, Toast.LENGTH_LONG);
								toast2.setGravity(Gravity.CENTER, 0, 0);
								toast2.show();
								break;
						}

						break;
					case 2:
						// Any status other than '1' counts as a failure.
						if (result.charAt(0) != '1') { // 修改
							Toast toast1 = Toast.makeText( getApplicationContext(), "修改失败！", Toast.LENGTH_LONG);
							toast1.setGravity(Gravity.CENTER, 0, 0);
							toast1.show();

						} else {
							// 往PrefsUtil 文件中写入新值
							PrefsUtil.putString(
									getApplicationContext(), "acpast_cfg",
									"Tel", ((EditText) findViewById(R.id.phone)).getText().toString());
							PrefsUtil.putString(
									getApplicationContext(), "acpast_cfg",
									"Password", ((EditText) findViewById(R.id.password)).getText().toString());
							// The new phone and password are taken from the form, not from the
							// reply. The in-memory password is set to match what was just stored.
							BaseApplication.password = ((EditText) findViewById(R.id.password)).getText().toString();
							Toast toast = Toast.makeText( getApplicationContext(), "修改成功！", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							finish(); // 修改成功后关闭此页面
						}
						break;
					case 3:

						// A reset rewrites only the password. The phone field serves only to
						// identify the user to the server.
						if (result.charAt(0) != '1') { // 重置密码
							Toast toast1 = Toast.makeText( getApplicationContext(), "密码重置失败，用户名或手机号错误！", Toast.LENGTH_LONG);
							toast1.setGravity(Gravity.CENTER, 0, 0);
							toast1.show();

						} else {
							// 往PrefsUtil 文件中写入新值
							PrefsUtil.putString(
									getApplicationContext(), "acpast_cfg",
									"Password", ((EditText) findViewById(R.id.password)).getText().toString());
							BaseApplication.password = ((EditText) findViewById(R.id.password)).getText().toString();

							Toast toast = Toast.makeText( getApplicationContext(), "密码重置成功！", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							finish();
						}
						break;
				}
			}
		}

	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_pwd_register);

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("请等待");

		Intent it=getIntent();
		
		int type=it.getIntExtra("type", 1);
		
		// This is the default message; modes 2 and 3 replace it below.
		progressDialog.setMessage("注册中...");
		if(type==2){
			((TextView)  findViewById(R.id.mytitle)).setText("修改密码和手机号码");
			((EditText)  findViewById(R.id.username)).setText( PrefsUtil.getString(	getApplicationContext(), "acpast_cfg","UserName"));
			// In mode 2 the name comes from the saved preferences and is locked, so the change
			// applies to the saved user. The phone is prefilled too.
			findViewById(R.id.username).setEnabled(false);
			((EditText)  findViewById(R.id.phone)).setText(PrefsUtil.getString(		getApplicationContext(), "acpast_cfg","Tel"));
			((Button)  findViewById(R.id.btn_register)).setText("确定");
			progressDialog.setMessage("信息发送中...");
		}
		
		if(type==3){
			((TextView)  findViewById(R.id.mytitle)).setText(	"设置新密码" );
			((EditText)  findViewById(R.id.username)).setHint(	"输入用户名" );
			((EditText)  findViewById(R.id.phone)).setHint(		"输入注册时输入的电话号码");

			((Button)  findViewById(R.id.btn_register)).setText("确定");
			progressDialog.setMessage("信息发送中...");
		}

		// 注册的按钮功能
		findViewById(R.id.btn_register).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					submitRegister(PhonePwdRegisterActivity.this);
				}
			}
		);

		findViewById(R.id.btn_back).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			}
		);


	}

}

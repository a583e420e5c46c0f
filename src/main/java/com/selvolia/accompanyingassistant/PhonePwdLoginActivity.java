/*
 * Handles phone-and-password login. The login button checks input lengths and posts the
 * credentials with the saved login code to two addresses, then shows a spinner. The shared handler
 * closes the spinner and reads the reply's leading characters. On success it stores the account
 * fields in preferences and BaseApplication and closes with result 1. Otherwise it shows a
 * wrong-password toast, or wipes the stored account and offers only an app exit. Other buttons
 * open the register screen in mode 1 or 3, or an outside policy page.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class PhonePwdLoginActivity extends BaseActivity {

	/**
	 * It is null until onCreate builds it. The handler dismisses it on every reply, so a reply can
	 * only be handled after onCreate.
	 */
	public ProgressDialog progressDialog;

	public PhonePwdLoginActivity() {
		super ();
	}

	/**
	 * Splits on the single character sp, which the backslash makes literal in the regex. The
	 * appended space keeps a trailing empty field that String.split would drop: "a|b|" would give
	 * two parts, but "a|b| " gives "a", "b" and " ". Empty data skips the check.
	 */
	public final String[] splitString ( String data, char sp ) {
		if ( data.length() > 0 && data.charAt ( data.length() - 1 ) == sp ) {
			data = SqlUtils.concat ( data, " " );  // 如果末尾是sp就加个空格.
		}
		return data.split ( "\\" + sp );
	}

	/**
	 * Receives the reply from postWithFallback. The Bundle holds "flag" for whether the request
	 * got through and "data" for the server text; msg.what is not checked here.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			String result = "";
			Bundle b = msg.getData();
			if (!b.getBoolean("flag")) {
				Toast toast = Toast.makeText(
						getApplicationContext(),
						"网络故障，关闭WLAN(wifi)，用移动数据(流量)再试下！",
						Toast.LENGTH_LONG); // 关闭WLAN(wifi)，用移动数据(流量)再试下！
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			
			result = b.getString("data");
			
			// The first character picks the outcome: '1' means success, '0' means wrong name or
			// password, and "-1" means logged in on several phones. Any other reply only closes
			// the spinner.
			if (result.charAt(0) == '1') { // 登录成功
				// Only the part before the first '^' is used. For "1|42|a|b|c|1^x", array holds
				// "1", "42", "a", "b", "c" and "1", and indexes 1 to 5 fill the stored fields.
				String[] array1 = splitString(result, '^');
				String[] array = splitString(array1[0],'|');

				PrefsUtil.putString ( getApplicationContext(), "acpast_cfg", "UserName",
					((EditText) findViewById(R.id.username)).getText().toString() );

				String p = ((EditText) findViewById(R.id.password)).getText().toString();
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "Password", p);

				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "ID", array[1]);
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "VIPEndDate", array[2]);
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "Tel", array[3]);
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "LoginCode", array[4]);
				// Only the first character of the sixth field is stored under IsPayed.
				PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "IsPayed", "" + array[5].charAt(0));

				BaseApplication.userName = ((EditText) findViewById(R.id.username)).getText().toString();
				BaseApplication.password = ((EditText) findViewById(R.id.password)).getText().toString();
				BaseApplication.userId = array[1];
				BaseApplication.vipEndDate = array[2];
				// Result code 1 tells the activity that started this one for a result that the
				// login went through.
				setResult(1);
				finish(); // 登录成功后关闭此页面
			} else if (result.charAt(0) == '0') { // 登录失败
				Toast toast = Toast
						.makeText(getApplicationContext(), "登录失败，用户名或密码错误！",
								Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (result.charAt(0) == '-' && result.charAt(1) == '1') { // 登录失败
				// 清除登录信息
				PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "UserName");
				// Only the four account keys are removed. Tel, LoginCode and IsPayed stay, so the
				// next login still sends the stored LoginCode.
				PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "Password");
				PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "ID");
				PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "VIPEndDate");

				BaseApplication.userName = "";
				BaseApplication.password = "";
				BaseApplication.userId = "";
				BaseApplication.vipEndDate = "";

				// The only button exits the whole app. getButton is called on the value that
				// show() returns, because the dialog's buttons exist only once it is shown.
				Button btn =
						new AlertDialog.Builder(PhonePwdLoginActivity.this)
						.setTitle("用户登录")
						.setMessage("登录失败。你的用户名在多个手机登录，卸载本APP后，重新安装，再用此用户登录！")
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// 退出app,该用户再次登录时，需要多号判断
										((BaseApplication)getApplicationContext()).exitApp();
									}
								}
						)
						.show().getButton(DialogInterface.BUTTON_POSITIVE);

				// The cast assumes the button's parent is a LinearLayout. The button is then sized
				// to its content, centred and restyled.
				LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
				buttonLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				buttonLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				buttonLayoutParams.gravity = Gravity.CENTER;
				buttonLayoutParams.setMargins(40,20,40,20);
				btn.setLayoutParams(buttonLayoutParams);
				btn.setBackground( getResources().getDrawable( R.drawable.ui_btn_blue_bg ) );
				btn.setTextColor( getResources().getColor(R.color.ui_white) );
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_pwd_login);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key can cancel the spinner, but a tap outside cannot.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("请等待");

		// 登录的按钮功能
		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String username = ((EditText) findViewById(R.id.username)).getText().toString();
						Context context = getApplicationContext();
						String msg ="";
						int duration = Toast.LENGTH_LONG;
						// Only minimum lengths are checked: a name under 4 characters or a
						// password under 6 is rejected before any request is made.
						if(username.length() < 4) {
							msg = "请输入注册的用户名";
							Toast toast = Toast.makeText(context, msg, duration);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;							
						}
						
						String password = ((EditText) findViewById(R.id.password)).getText().toString();
						if(password.length() < 6) {
							msg = "请输入密码";
							Toast toast = Toast.makeText(context, msg, duration);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();							
							return;
						}						
						
						String url = "";
						String params = "", result = "";
						AppHelper.HttpClient httpClient = new AppHelper.HttpClient();
						String backupUrl = "";
						
						// The same page is resolved twice, with true and with false, and both
						// addresses go to postWithFallback together.
						url = ((BaseApplication) PhonePwdLoginActivity.this.getApplication()).dtdz("usr_man.asp",true);
						backupUrl = ((BaseApplication) PhonePwdLoginActivity.this.getApplication()).dtdz("usr_man.asp",false);
						
						String loginCode = PrefsUtil.getString(
								getApplicationContext(), "acpast_cfg",
								"LoginCode");
						// A stored LoginCode shorter than 2 characters is sent as "0".
						if(loginCode.length() < 2) {
							loginCode = "0";
						}
						params = "UserName=" + AppHelper.formValue(username) + "&Password=" + AppHelper.formValue(password)+ "&LoginCode=" + loginCode;
						progressDialog.setMessage("登录中...");
						progressDialog.show();
						
						try {
							params = params + "&Oper=login";
							httpClient.postWithFallback(url,backupUrl,params,handler,1);
						} catch (Exception e) {

						}
					}
				});


		// 用户注册
		findViewById(R.id.registerNewUser).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Mode 1 with request code 1 opens the form for a new account; the reset
						// button uses 3 for both.
						Intent it = new Intent(PhonePwdLoginActivity.this, PhonePwdRegisterActivity.class);
						int type=1;
						it.putExtra("type",type);
						startActivityForResult(it, 1);
					}
				});

		// password reset
		findViewById(R.id.resetpassword).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent it = new Intent(PhonePwdLoginActivity.this, PhonePwdRegisterActivity.class);
						int type=3;
						it.putExtra("type", type);
						startActivityForResult(it, 3);

					}
				});

		// 隐私条款
		findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Uri uri = Uri.parse("http://www.app-vendor.example/policy.htm");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				//强制用户的手机处理这种网址
				startActivity(it);
			}
		});

	}
}

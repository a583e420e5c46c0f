/*
 * Start-up screen that shows an agreement text from the assets and a link to the privacy policy,
 * then routes the user onward. If preference acpast_cfg/nofirstuse is exactly "yes", it goes
 * straight to MainActivity and closes. Otherwise it waits. Decline closes the screen. Accept
 * stores the flag and opens PermissionSetActivity for a result, and when that returns,
 * onActivityResult opens MainActivity and closes the splash. On a first run it also stores a user
 * flag code built from the current time and six random digits.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SplashActivity extends BaseActivity {
	public AssetManager assets;
	List<String> pkgs=new ArrayList<String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		assets = getAssets();
		
		findViewById(R.id.policy).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.app-site.example/acpast/policy.htm");
		        Intent it = new Intent(Intent.ACTION_VIEW, uri);
		        startActivity(it);	
			}});
		
		try {
			// The whole asset is read in one call, sized by available(), and decoded as GB2312; on
			// an IOException the help view keeps whatever text the layout gave it.
			InputStream in = assets.open("xieyi.txt");  
	        // 获取文件的字节数  
	        int lenght = in.available();  
	        //创建byte数组  
	        byte[]  buffer = new byte[lenght];  
	        // 将文件中的数据读到一个byte数组中  
	        in.read(buffer);  
	        in.close();  
	        String content = new String(buffer, "GB2312");			    
		    ((TextView)findViewById(R.id.helpView)).setText(content);
		} catch (IOException e) {

		}
		
		
		// Only the exact value "yes" skips the agreement; any other stored value shows the accept
		// and decline buttons.
		boolean notFirstRun = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "nofirstuse").equals("yes");
		if(notFirstRun){
			openNextScreen(false);	
		}else{
			findViewById(R.id.accept).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The flag is stored before navigating, so the next launch skips the agreement
					// even if the permission screen is left early.
					PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "nofirstuse", "yes");
					proceedAfterAccept(SplashActivity.this,true);	
				}								
			});
			
			findViewById(R.id.noaccept).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		
			String str;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://"));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			List <String> pkgs=new ArrayList<String>();
			List <String> cs=new ArrayList<String>();
			PackageManager packageManager=getPackageManager();			
			List resolveInfos = packageManager.queryIntentActivities(intent,
		            PackageManager.MATCH_ALL);
			
			ActivityInfo activityInfo;
			for(ResolveInfo resolveInfo : (List<ResolveInfo>)resolveInfos){
				activityInfo=resolveInfo.activityInfo;
				str=activityInfo.packageName.toLowerCase();
				if(str.indexOf("com.baidu.searchbox")>=0){					
					pkgs.add(new String(activityInfo.packageName));
					cs.add(new String(activityInfo.name));
				}
			}
			// The code is the timestamp "yyyyMMddhhmmss" (hh is the 12-hour clock) followed by a
			// random number.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmmss");
			String flag = sdf.format(new java.util.Date()) + "";
			double rnd = Math.random();	
			// rnd in [0,1) is lifted to [0.1,1). The compound multiply then truncates 1000000 ×
			// rnd to a six-digit value; e.g. 0.05 becomes 0.15, giving 150000.
			if(rnd < 0.1) rnd += 0.1;
			long rndLong = 1;
			for(int i = 0; i < 6; i++) rndLong *= 10;
			rndLong *= rnd;
			flag += rndLong;
			PrefsUtil.putString(getApplicationContext(), "acpast_cfg", "UserFlagCode", flag);
		}
	}
	
	 /**
	  * Static entry point that only forwards to openNextScreen on the given activity.
	  */
	 public static void proceedAfterAccept(SplashActivity splashActiviy, boolean mode){
		 splashActiviy.openNextScreen(mode);
	 }
	 /**
	  * When mode is true, the permission screen is opened with request code 1000 and the splash
	  * stays open to receive the result. When it is false, MainActivity is opened and the splash
	  * closes at once.
	  */
	 public final void openNextScreen(boolean mode){
		 Intent intent = new Intent();
		 if(mode){
			 intent.setClass(this.getBaseContext(), PermissionSetActivity.class);
			 startActivityForResult(intent, 1000);
		 }else{
			 intent.setClass(getBaseContext(), MainActivity.class);
			 startActivity(intent);
			 finish();
		 }
	 }
	 /**
	  * Any return for request 1000 leads to MainActivity, whatever the resultCode or data.
	  */
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		 super.onActivityResult(requestCode, resultCode, data);
		 if(requestCode == 1000){
			 Intent intent = new Intent();
			 intent.setClass(this.getBaseContext(), MainActivity.class);
			 startActivityForResult(intent, 1000);
			 finish();
		 }
	 }
}

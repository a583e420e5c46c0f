/*
 * On-screen pad of five buttons that forwards each tap to BaseApplication.dispatchGesture as a
 * code from 0 to 4, plus a return button. On start it warns if the music stream volume is below 10
 * percent. It also registers its handler as BaseApplication.exitTarget so the application can post
 * messages to it. A message whose what is 2 stops the player and shows a dialog about the
 * 20-second free playback limit; its pay button leads to login or to payment, depending on whether
 * a user name is stored. onDestroy stops the player and recorder and clears exitTarget.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class VisualMediaButtonActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visual_media_button);

		// 检测音量，如果小于10%则给出提示
		AudioManager audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)); 
		// Integer percentage, multiplied before dividing so it does not truncate to 0: e.g. volume
		// 1 of 15 gives 100 / 15 = 6, which is under 10, so the toast appears.
		int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(value < 10){
			Toast toast = Toast.makeText(getApplicationContext(), "手机音量调得过小，播放时可能听不到声音！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// The handler is published here and set back to null in onDestroy, so the application
		// stops posting to this screen once it is gone.
		BaseApplication.exitTarget = handler;
		
		// Gesture codes are top 0, bottom 1, left 2, right 3 and center 4.
		findViewById(R.id.btn_top).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseApplication)VisualMediaButtonActivity.this.getApplicationContext()).dispatchGesture(0);			
			}
		});

		findViewById(R.id.btn_bottom).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseApplication)VisualMediaButtonActivity.this.getApplicationContext()).dispatchGesture(1);			
			}
		});

		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseApplication)VisualMediaButtonActivity.this.getApplicationContext()).dispatchGesture(2);			
			}
		});

		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseApplication)VisualMediaButtonActivity.this.getApplicationContext()).dispatchGesture(3);			
			}
		});

		findViewById(R.id.btn_center).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BaseApplication)VisualMediaButtonActivity.this.getApplicationContext()).dispatchGesture(4);			
			}
		});		
		
		findViewById(R.id.visual_mediabutton_return).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VisualMediaButtonActivity.this.finish();			
			}
		});		
	}
    
    @Override
    public void onDestroy() {
    	((BaseApplication)getApplicationContext()).stopPlayer();
    	((BaseApplication)getApplicationContext()).stopRecorder();
        BaseApplication.exitTarget = null;

    	super.onDestroy();
	}
	
	/**
	 * A field initializer, so the handler exists before onCreate assigns it to exitTarget; the
	 * no-argument Handler binds to the looper of the thread creating the activity.
	 */
	public android.os.Handler handler = new Handler()  {
		  @Override
		  public void handleMessage(android.os.Message msg) {
		   super.handleMessage(msg);
		   // Only what == 2 is acted on; other messages are ignored.
		   if(msg.what == 2){
			   ((BaseApplication)getApplicationContext()).stopPlayer();
			   final AlertDialog ad = new AlertDialog.Builder(VisualMediaButtonActivity.this )
		 		.setTitle("播放")
		 		.setMessage("免费用户最长播放20秒！")
		 		.setPositiveButton("缴服务费", new DialogInterface.OnClickListener() {
		 		    public void onClick(DialogInterface dialog, int whichButton ) {
		 		    	// An empty stored user name sends the user to the login screen with a
		 		    	// toast; otherwise the payment screen opens.
		 		    	String userid = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "UserName");
		 		    	if(userid.length() < 1){
							Toast toast = Toast.makeText(getApplicationContext(), "请先登录！", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							
							Intent intent = new Intent(VisualMediaButtonActivity.this, PhonePwdLoginActivity.class);
							startActivity(intent);	
		 		    	}else{
		 		    		Intent intent = new Intent(VisualMediaButtonActivity.this,Pay.class);
							startActivity(intent);	
		 		    	}

		 		    }
		 		})
		 		.setNegativeButton("知道了　", new DialogInterface.OnClickListener() {
		 		    // The negative button does nothing beyond the dialog's own dismissal.
		 		    public void onClick(DialogInterface dialog, int whichButton) {
		 		    }
		 		})
		 		.create();
			    // Button colours are set in onShow because the dialog's buttons are only available
			    // once it is shown.
			    ad.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface arg0) {
					    ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
					    ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLUE);
					}
				});
			    ad.show();    			    
		   }
		}
	};	
}

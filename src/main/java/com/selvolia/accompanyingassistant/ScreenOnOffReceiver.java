/*
 * On each screen-off broadcast, marks the app as in the background and plays or queues a notice
 * sound on BaseApplication's player, followed by a silent track. It then restarts the lock screen
 * activity; screen-on is ignored.
 */
package com.selvolia.accompanyingassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			BaseApplication.appInBackground= true;

			//处理锁屏事件
			String notice = "screen_off.mp3";
			// If the player is busy, the notice waits in playQueue with the same "!@#" prefix as
			// the silent track; otherwise it plays from assets at once. Either way the silent
			// track is queued after it.
			if (( (BaseApplication)context.getApplicationContext()).player.isPlaying() 	) {
				( (BaseApplication)context.getApplicationContext()).playQueue.add("!@#"+notice);
			}else {
				( (BaseApplication)context.getApplicationContext()).playAssetFile(notice,false); // Asset内内容
			}
			// queue the silent track after the notice
			String noSound ="no_sound.mp3";
			( (BaseApplication)context.getApplicationContext()).playQueue.add("!@#"+noSound);

			// Any existing lock screen is finished first, so only the new one remains.
			if (LockScreenActivty.instance != null) {
				LockScreenActivty.instance.finish();
			}
			Intent i = new Intent(context, LockScreenActivty.class);
			// NEW_TASK is required because a receiver's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// nothing to do when the screen turns on
		}
	}
}

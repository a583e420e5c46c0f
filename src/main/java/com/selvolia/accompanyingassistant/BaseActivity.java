/*
 * Base activity that filters touch input through app-wide state kept in BaseApplication. While the
 * app is flagged as in the background, touches are swallowed and a tap release clears the flag and
 * plays a sound; otherwise BaseApplication may consume the event before normal dispatch.
 */
package com.selvolia.accompanyingassistant;

import android.view.MotionEvent;

import android.app.Activity;

public class BaseActivity extends Activity
{
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (((BaseApplication)getApplicationContext()).appInBackground) {
            if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                ((BaseApplication) getApplicationContext()).appInBackground = false;
                ((BaseApplication) getApplicationContext()).playAssetFile("screen_on.mp3", true);
            }
            // Every event in this state is consumed, so views never see the touch that wakes the
            // app.
            return true;
        }
        else if (((BaseApplication)getApplicationContext()).handleExternalTouch(ev))
        {
            return true;
        }
        // Reached only when neither branch above consumed the event.
        return super.dispatchTouchEvent(ev);
    }
}

package com.selvolia.accompanyingassistant;

import android.os.Bundle;

/**
 * Shown over the lock screen while the screen is off, so that touches and the remote still reach
 * the app. instance holds it while it is alive.
 */
public class LockScreenActivty extends BaseActivity {
    public static LockScreenActivty instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setContentView(R.layout.activity_lock_screen);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}

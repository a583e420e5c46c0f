/*
 * Drives a first launch from the splash screen through the permission screen to the main page,
 * then builds the splash screen again to check that a second start forwards at once. The
 * permission screen is started for a result, and the test hands that result back itself with
 * receiveResult.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallAcceptsAgreementThenOpensMainPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((TextView) splash.findViewById(R.id.helpView)).getText().toString().contains("用户协议"));

        splash.findViewById(R.id.accept).performClick();
        // getNextStartedActivityForResult only returns launches made with startActivityForResult,
        // so this also checks that the splash asked for a result.
        ShadowActivity.IntentForResult permission = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(PermissionSetActivity.class.getName(), permission.intent.getComponent().getClassName());
        PermissionSetActivity settings = Robolectric.buildActivity(PermissionSetActivity.class, permission.intent).setup().get();
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());

        // A cancelled result still leads on to the main page, so refusing the permission screen
        // does not block startup.
        shadowOf(splash).receiveResult(permission.intent, Activity.RESULT_CANCELED, null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With no folders saved, the main page opens on its first tab and shows the empty-list
        // message.
        assertEquals(0, mainActivity.viewPager.getCurrentItem());
        TextView empty = mainActivity.findViewById(R.id.message);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mainActivity.getString(R.string.frame_readme1), empty.getText().toString());

        // Robolectric keeps app state for the whole test, so this second splash sees what the
        // first run saved, starts MainActivity and finishes itself.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}

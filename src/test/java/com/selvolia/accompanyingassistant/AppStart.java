/*
 * Runs the app's first launch as a program rather than as a test suite. main starts MakerServer,
 * points the three acpast properties at it, runs Screens through JUnitCore, prints any failure
 * traces, stops the server and exits with 0 or 1. Screens.launch goes from splash through accept,
 * the permission screen and back, to the main page, printing the visible texts of each window.
 */
package com.selvolia.accompanyingassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefsUtil;
import server.MakerServer;

/**
 * The start: launches the app the way Android does, under Robolectric, with the stand-in server
 * running, and prints what each screen shows on the way from a fresh install to the main page.
 */
public class AppStart {
    public static void main(String[] args) throws Exception {
        MakerServer server = new MakerServer();
        // The properties are set before the run so the app reads its addresses from them. Main and
        // backup both lead to the same server, and gxdz names version.txt on it.
        System.setProperty("acpast.dtdz", server.address());
        System.setProperty("acpast.dtdz.backup", server.address());
        System.setProperty("acpast.gxdz", server.address() + "version.txt");
        Result result = JUnitCore.runClasses(Screens.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screens {
        @Test
        public void launch() throws Exception {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            print(splash);
            System.out.println("> tap 同意");
            splash.findViewById(R.id.accept).performClick();
            // Robolectric does not launch started activities, so the permission screen is built
            // from the recorded intent.
            ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
            PermissionSetActivity settings = Robolectric.buildActivity(PermissionSetActivity.class, next.intent).setup().get();
            print(settings);
            System.out.println("> tap 返回");
            settings.findViewById(R.id.btn_back).performClick();
            // Feeding a cancelled result back to the splash makes it start MainActivity, which is
            // read as the next started activity.
            shadowOf(splash).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            // Polls up to 50 times at 100 ms, about five seconds, idling the main looper so posted
            // callbacks run. It stops early once the end date has been fetched; otherwise it
            // prints whatever is shown.
            for (int i = 0; i < 50 && !PrefsUtil.getString(main, "acpast_cfg", "getVIPEndDate").equals("yes"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(main);
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        public static void print(Activity activity) {
            System.out.println("=== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        public static void print(View view) {
            // Returning before the recursion skips a hidden view's whole subtree, for INVISIBLE
            // and GONE alike.
            if (view.getVisibility() != View.VISIBLE) return;
            // Buttons and edit fields are TextViews too, so their labels print as well, depth
            // first in layout order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

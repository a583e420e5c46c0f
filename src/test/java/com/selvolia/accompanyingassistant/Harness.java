/*
 * Base class for the Robolectric tests. Before each test it clears the app's static fields,
 * creates the MakerServer once per JVM and empties its tables, then writes system properties
 * holding the server's address. The static helpers wait on the main looper and read the latest
 * toast or dialog.
 */
package com.selvolia.accompanyingassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;


import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.MakerServer;

/** What the tests share: the stand-in server, the app's addresses pointed at it, waiting for replies. */
public abstract class Harness {
    public static MakerServer server;

    @Before
    public void pointAtServer() throws Exception {
        // Each test is a fresh start of the app's process: its static state starts over.
        BaseApplication.clickCount = 0;
        BaseApplication.lastClickTime = 0;
        BaseApplication.pausedByUser = false;
        BaseApplication.appInBackground = false;
        BaseApplication.exitTarget = null;
        BaseApplication.defaultBookId = -1;
        MainActivity.apkUpdateStarted = false;
        LockScreenActivty.instance = null;
        // The server lives across tests; only the data it recorded is reset here.
        if (server == null) server = new MakerServer();
        server.accounts.clear();
        server.phoneEndDates.clear();
        server.groups.clear();
        server.uploads.clear();
        server.versionFile = null;
        System.setProperty("acpast.dtdz", server.address());
        System.setProperty("acpast.dtdz.backup", server.address());
        System.setProperty("acpast.gxdz", server.address() + "version.txt");
        System.setProperty("acpast.sksjh", "payee@example.com");
        System.setProperty("acpast.skxm", "收款人");
        System.setProperty("acpast.yxdz", "receipt@example.com");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds, as replies arrive from the app's network threads. */
    public static void waitFor(BooleanSupplier done) {
        // Runs at most 800 rounds with 25 ms sleeps, about 20 seconds, before the timeout. The
        // looper is idled before each check so callbacks that network threads posted run first.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static void waitForToast(String text) {
        // Calling equals on the expected text, never on the toast's text, lets a null latest text
        // simply read as not yet.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        // Idling runs whatever the button's handler posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogMessage() {
        // Returns "" when no dialog has been shown, so startsWith and equals checks inside waitFor
        // keep polling instead of throwing.
        return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage());
    }
}

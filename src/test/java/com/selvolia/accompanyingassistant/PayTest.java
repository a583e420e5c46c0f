/*
 * Tests the payment and update flows. The payment tests cover the log-in gate in front of Pay, its
 * transfer link and its floating helper window. The update tests cover ApkUpdateService's check,
 * offer, download and install steps. Each test sets preferences and the MakerServer's version file
 * before opening a screen, then reads what the app started, toasted or showed through Robolectric
 * shadows. The update service is run by hand with the intents MainActivity queued. Shadow queues
 * of started activities and services give up one intent per read, so the order of reads matters.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

import app.book.db.MyFragment;
import app.prefs.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends Harness {
    /**
     * Replaced by each openMain call, so it always refers to the newest MainActivity.
     */
    MainActivity main;

    void openMain() {
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String started(android.app.Activity activity) {
        // getNextStartedActivity removes the oldest unread intent from the shadow's queue, so each
        // call checks the next start in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void paymentNeedsALogin() {
        // No UserName is stored yet, so both pay entries, the popup one and the mine-page one,
        // lead to the log-in screen.
        openMain();
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.topay);
        assertEquals("请先登录！", ShadowToast.getTextOfLatestToast());
        assertEquals(PhonePwdLoginActivity.class.getName(), started(main));
        MyFragment mine = (MyFragment) main.fragments.get(1);
        mine.rootView.findViewById(R.id.pay).performClick();
        assertEquals(PhonePwdLoginActivity.class.getName(), started(main));

        // Once a user name is stored, the same two entries open Pay instead.
        PrefsUtil.putString(context(), "acpast_cfg", "UserName", "tester1");
        main.findViewById(R.id.plus_icon).performClick();
        Folders.tapPopup(R.id.topay);
        assertEquals(Pay.class.getName(), started(main));
        mine.rootView.findViewById(R.id.pay).performClick();
        assertEquals(Pay.class.getName(), started(main));

        // With enter_pay set to 1, a fresh main screen opens Pay by itself without any tap.
        PrefsUtil.putInt(context(), "acpast_cfg", "enter_pay", 1);
        openMain();
        assertEquals(Pay.class.getName(), started(main));
    }

    @Test
    public void payOpensTheAlipayTransfer() {
        PrefsUtil.putString(context(), "acpast_cfg", "UserName", "tester1");
        PrefsUtil.putString(context(), "acpast_cfg", "IsPayed", "1");
        PrefsUtil.putString(context(), "acpast_cfg", "zifubao", "seller@example.com");
        PrefsUtil.putString(context(), "acpast_cfg", "Name", "卖家");
        ActivityController<Pay> controller = Robolectric.buildActivity(Pay.class).setup();
        Pay pay = controller.get();
        // Opening Pay with IsPayed set to "1" leaves zifubao and Name empty, as these asserts
        // require.
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "zifubao"));
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "Name"));
        Spanned tip = (Spanned) ((TextView) pay.findViewById(R.id.message)).getText();
        ForegroundColorSpan red = tip.getSpans(0, tip.length(), ForegroundColorSpan.class)[0];
        // The red span runs from character 42 up to, but not including, 150: 108 characters of the
        // tip.
        assertEquals(42, tip.getSpanStart(red));
        assertEquals(150, tip.getSpanEnd(red));

        pay.findViewById(R.id.to_zifubao).performClick();
        Uri transfer = shadowOf(pay).getNextStartedActivity().getData();
        assertEquals("alipays", transfer.getScheme());
        String biz = transfer.getQueryParameter("biz_data");
        // The payee here is the address from the acpast.sksjh property set in Harness, not the
        // stored zifubao. The amount and a note carrying the user name also travel in biz_data.
        assertTrue(biz.contains("\"u\":\"payee@example.com\""));
        assertTrue(biz.contains("\"a\": \"20.00\""));
        assertTrue(biz.contains("伴随助手服务费，用户名：tester1"));

        // With checkActivities on, Robolectric throws when no activity resolves the intent, so the
        // next click takes the app's not-installed path and shows its toast.
        shadowOf(pay.getApplication()).checkActivities(true);
        pay.findViewById(R.id.to_zifubao).performClick();
        assertEquals("无法启动到支付宝，请检查您是否安装了支付宝！", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.btn_back).performClick();
        assertTrue(pay.isFinishing());
    }

    static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the raw coordinates equal x and y.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    static java.util.List<View> windows() {
        WindowManager windows = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        // Lists the views added through the window manager, so the tests can check whether the
        // floating helper is attached.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
    }

    @Test
    public void withoutOverlayPermissionPayOpensWithoutItsHelper() {
        PrefsUtil.putString(context(), "acpast_cfg", "UserName", "tester1");
        ActivityController<Pay> controller = Robolectric.buildActivity(Pay.class).setup();
        Pay pay = controller.get();
        assertTrue(((TextView) pay.findViewById(R.id.message)).getText().length() > 0);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.to_zifubao).getVisibility());
        // Overlays are not granted by default in this test, so Pay never adds its helper window,
        // while the page itself still fills its message and shows the transfer button.
        assertFalse(windows().contains(pay.floatingView));
        pay.findViewById(R.id.btn_back).performClick();
        controller.pause().stop().destroy();
        assertTrue(pay.isDestroyed());
    }

    @Test
    public void theFloatingHelperShowsStepsCopiesAndMoves() {
        // Granting overlay permission before setup lets Pay add its helper window as it starts.
        ShadowSettings.setCanDrawOverlays(true);
        PrefsUtil.putString(context(), "acpast_cfg", "UserName", "tester1");
        ActivityController<Pay> controller = Robolectric.buildActivity(Pay.class).setup();
        Pay pay = controller.get();
        View helper = pay.floatingView;
        assertTrue(windows().contains(helper));
        // Step 1 starts open; tapping a step's header shows that step's body and hides the other.
        assertEquals(View.VISIBLE, helper.findViewById(R.id.step1_body).getVisibility());
        assertEquals(View.GONE, helper.findViewById(R.id.step2_body).getVisibility());
        helper.findViewById(R.id.display_step2).performClick();
        assertEquals(View.VISIBLE, helper.findViewById(R.id.step2_body).getVisibility());
        assertEquals(View.GONE, helper.findViewById(R.id.step1_body).getVisibility());
        helper.findViewById(R.id.display_step1).performClick();
        assertEquals(View.VISIBLE, helper.findViewById(R.id.step1_body).getVisibility());

        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        helper.findViewById(R.id.copy_account).performClick();
        assertEquals("payee@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Once zifubao is stored it takes precedence over the property address for the account
        // copy.
        PrefsUtil.putString(context(), "acpast_cfg", "zifubao", "seller@example.com");
        helper.findViewById(R.id.copy_account).performClick();
        assertEquals("seller@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        helper.findViewById(R.id.copy_mailbox).performClick();
        assertEquals("receipt@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        helper.findViewById(R.id.copy_fee).performClick();
        assertEquals("伴随助手服务费，用户名：tester1。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A down and an up at the same point count as a tap, which toggles main_view: the first
        // tap hides it and the second shows it again.
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(View.GONE, helper.findViewById(R.id.main_view).getVisibility());
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        assertEquals(View.VISIBLE, helper.findViewById(R.id.main_view).getVisibility());
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        // The window moves by the finger's travel: 17 − 5 = 12 across and 35 − 5 = 30 down.
        helper.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 17, 35));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) helper.getLayoutParams();
        assertEquals(12, params.x);
        assertEquals(30, params.y);

        // Destroying Pay takes the helper window off the window manager.
        controller.pause().stop().destroy();
        assertFalse(windows().contains(helper));
    }

    /** Runs the update service the way Android would for the intent the app started it with. */
    ApkUpdateService runService(Intent intent) {
        // Calls create and then startCommand with flags 0 and start id 1, as for the first start
        // of a new service.
        ServiceController<ApkUpdateService> service = Robolectric.buildService(ApkUpdateService.class, intent).create();
        service.startCommand(0, 1);
        return service.get();
    }

    Intent startedService() {
        // Removes and returns the oldest service intent that the app started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void updateChecksAtMostWeeklyByThemselvesAndWheneverAsked() {
        // The version file holds a version number on the first line and the APK's address on the
        // second.
        server.versionFile = "1\n" + server.address() + "app.apk";
        openMain();
        ApkUpdateService auto = runService(startedService());
        // The automatic check ends with the service stopping itself and a positive check time
        // stored.
        waitFor(() -> shadowOf(auto).isStoppedBySelf());
        long checked = PrefsUtil.getLong(context(), "acpast_cfg", "appUpdateTime");
        assertTrue(checked > 0);

        // Cleared, as a new process would clear it, so that the second main screen queues the
        // service again.
        MainActivity.apkUpdateStarted = false;
        server.versionFile = "2\n" + server.address() + "app.apk";
        openMain();
        ApkUpdateService weekly = runService(startedService());
        // Right after a check, the automatic run stops within startCommand and offers nothing,
        // even though version 2 is now on the server.
        assertTrue(shadowOf(weekly).isStoppedBySelf());
        assertEquals(null, dialog());

        ((MyFragment) main.fragments.get(1)).rootView.findViewById(R.id.check_version).performClick();
        Intent manual = startedService();
        // getBooleanExtra defaults to true here, so this passes only when the intent sets isAuto
        // to false explicitly.
        assertFalse(manual.getBooleanExtra("isAuto", true));
        server.versionFile = "1\n" + server.address() + "app.apk";
        runService(manual);
        // A manual check that finds version 1 reports back with a toast.
        waitForToast("没有版本更新");
    }

    /** Does the download manager's part: the APK lands where the request asked, then the download is complete. */
    void finishDownload(DownloadManager.Request request, long id) throws Exception {
        // The file is written at the destination the app asked for, so the app finds it there
        // afterwards.
        File apk = new File(shadowOf(request).getDestination().getPath());
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Marks the shadow request as finished, so the download reads as successful once the
        // broadcast arrives.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id must match the one the app got back when it queued the request; the tests pass
        // the request's index, starting at 0.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        server.versionFile = "2\n" + server.address() + "app.apk";
        openMain();
        runService(startedService());
        // No wifi connection is set, so the offer's text carries the data warning.
        waitFor(() -> dialogMessage().startsWith("　　有新版本，你现在未连接到wifi"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent download = startedService();
        assertEquals("download", download.getStringExtra("action"));
        runService(download);
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The request's address comes from the version file, and its destination is app.apk in the
        // app's external downloads directory.
        assertEquals(Uri.parse(server.address() + "app.apk"), shadowOf(request).getUri());
        assertEquals(new File(context().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "app.apk").getPath(),
                shadowOf(request).getDestination().getPath());

        finishDownload(request, 0);
        // Installs from unknown sources are not yet allowed, so the app first asks the user.
        waitFor(() -> dialogMessage().equals("请允许安装新版本，如果拒绝安装，可能不能正常使用！"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult allow = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is started for a result; allowing installs and returning RESULT_OK
        // makes the app go on to the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(allow.intent, android.app.Activity.RESULT_OK, null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI from the app's FileProvider, and reading it back
        // gives the bytes finishDownload wrote.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.selvolia.accompanyingassistant.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("app.apk"));
        assertArrayEquals(new byte[] {'P', 'K', 3, 4}, context().getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void aSecondDownloadInOneSessionOpensTheInstallerOnce() throws Exception {
        // Installs are allowed from the start, so each finished download goes straight to the
        // installer.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
        server.versionFile = "2\n" + server.address() + "app.apk";
        openMain();
        // One running service, as Android keeps it, takes every command the app sends.
        ServiceController<ApkUpdateService> service = Robolectric.buildService(ApkUpdateService.class).create();
        DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
        for (int id = 0; id < 2; id++) {
            AlertDialog offered = dialog();
            // The start ids are 1 and 2 in the first round and 3 and 4 in the second. The first
            // command of each round is the check: the automatic one first, then the manual one
            // that the check_version click at the loop's end queues.
            service.withIntent(startedService()).startCommand(0, 2 * id + 1);
            // The first round starts with no dialog; later rounds wait for a dialog other than the
            // previous offer, so an old one is never clicked.
            waitFor(() -> dialog() != offered && dialogMessage().startsWith("　　有新版本"));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            service.withIntent(startedService()).startCommand(0, 2 * id + 2);
            finishDownload(shadowOf(downloads).getRequest(id), id);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
            // Each finished download starts exactly one install screen, leaving the queue empty.
            assertEquals(null, shadowOf(main).getNextStartedActivity());
            ((MyFragment) main.fragments.get(1)).rootView.findViewById(R.id.check_version).performClick();
        }
    }

    @Test
    public void onWifiTheOfferLeavesOutTheDataWarning() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.7"));
        // This connection info makes the device read as joined to a wifi network, so the offer
        // should omit the data warning.
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        server.versionFile = "2\n" + server.address() + "app.apk";
        openMain();
        runService(startedService());
        waitFor(() -> dialogMessage().startsWith("　　有新版本，现在是否下载安装新版本？"));
    }
}

/*
 * Robolectric tests that drive the account screens through their real fields and buttons against
 * MakerServer. They read and edit the server's accounts, phoneEndDates and uploads maps directly
 * to set up or check outcomes. Login state travels between screens through the acpast_cfg
 * preferences and BaseApplication's static fields. Input checks report at once as toasts, but
 * server replies arrive later, so those outcomes are awaited with waitFor and waitForToast.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.book.db.AppHelper;
import app.book.db.MyFragment;
import app.prefs.PrefsUtil;
import server.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Harness {

    /**
     * Sets the text directly on the field, without key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * type chooses the form's mode; here 1 registers, 2 changes the phone and password, and 3
     * resets the password. A null name leaves the username field untouched, as mode 2 fills it
     * from the stored login. The button is clicked before returning, so local validation has
     * already run.
     */
    static PhonePwdRegisterActivity form(int type, String name, String phone, String password, String again) {
        PhonePwdRegisterActivity activity = Robolectric.buildActivity(PhonePwdRegisterActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        if (name != null) type(activity, R.id.username, name);
        type(activity, R.id.phone, phone);
        type(activity, R.id.password, password);
        type(activity, R.id.repassword, again);
        activity.findViewById(R.id.btn_register).performClick();
        return activity;
    }

    static PhonePwdLoginActivity login(String name, String password) {
        PhonePwdLoginActivity activity = Robolectric.buildActivity(PhonePwdLoginActivity.class).setup().get();
        type(activity, R.id.username, name);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /** Registers and logs in tester1 with the app's own screens. */
    static PhonePwdLoginActivity registerAndLogin() {
        // Registration sends this UserFlagCode as the phone id, and the server stores it as the
        // account's imei.
        PrefsUtil.putString(context(), "acpast_cfg", "UserFlagCode", "20261216120000123456");
        form(1, "tester1", "13900000001", "secret1", "secret1");
        // Waits for the success dialog but does not close it; the login screen is built
        // separately.
        waitFor(() -> dialogMessage().equals("请用刚才注册的用户名和密码登录"));
        PhonePwdLoginActivity activity = login("tester1", "secret1");
        // The login screen finishes only on success, so this wait is the success check.
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void registerChecksEachFieldThenCreatesTheAccount() {
        PrefsUtil.putString(context(), "acpast_cfg", "UserFlagCode", "20261216120000123456");
        // Each of the four forms breaks one rule in turn: a three-letter name, a seven-digit
        // phone, a five-character password, and a mismatched repeat. All of them are refused
        // before any request is sent, so the account map stays empty.
        form(1, "abc", "13900000001", "secret1", "secret1");
        assertEquals("请输入正确的用户名，最少4个最多20个汉字、字母或数字!", ShadowToast.getTextOfLatestToast());
        form(1, "tester1", "1390000", "secret1", "secret1");
        assertEquals("输入的手机号码错误!", ShadowToast.getTextOfLatestToast());
        form(1, "tester1", "13900000001", "12345", "12345");
        assertEquals("密码设置错误，密码最少6位、最多30位字母或数字!", ShadowToast.getTextOfLatestToast());
        form(1, "tester1", "13900000001", "secret1", "secret2");
        assertEquals("再次输入的密码和设置的密码不一致", ShadowToast.getTextOfLatestToast());
        assertTrue(server.accounts.isEmpty());

        PhonePwdRegisterActivity done = form(1, "tester1", "13900000001", "secret1", "secret1");
        waitFor(() -> dialogMessage().equals("请用刚才注册的用户名和密码登录"));
        // Confirming the success dialog is what closes the register screen.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(done.isFinishing());
        assertEquals("20261216120000123456", server.accounts.get("tester1").imei);

        // Checks two server refusals: the same name with another phone, and then a new name from
        // the phone that already owns tester1.
        form(1, "tester1", "13900000002", "secret1", "secret1");
        waitForToast("注册失败，用户名已经存在，修改用户名后再注册。");
        form(1, "tester2", "13900000002", "secret1", "secret1");
        waitForToast("注册失败，一部手机只能注册一个用户，你的手机注册的用户名是：tester1");

        // A new flag code gets past the one-account-per-phone rule. The Chinese name and a
        // password holding &, + and = check that they reach the server unchanged.
        PrefsUtil.putString(context(), "acpast_cfg", "UserFlagCode", "20261216120000654321");
        form(1, "测试用户", "13900000003", "pa&ss+w=1", "pa&ss+w=1");
        waitFor(() -> server.accounts.containsKey("测试用户"));
        assertEquals("pa&ss+w=1", server.accounts.get("测试用户").password);
    }

    @Test
    public void loginStoresTheAccount() {
        assertEquals(1, shadowOf(registerAndLogin()).getResultCode());
        MakerServer.Account account = server.accounts.get("tester1");
        assertEquals("tester1", PrefsUtil.getString(context(), "acpast_cfg", "UserName"));
        assertEquals("secret1", PrefsUtil.getString(context(), "acpast_cfg", "Password"));
        assertEquals(String.valueOf(account.id), PrefsUtil.getString(context(), "acpast_cfg", "ID"));
        // A new account's end date is today, which is why checkVip returns false below; it needs a
        // later date.
        assertEquals(MakerServer.today(), PrefsUtil.getString(context(), "acpast_cfg", "VIPEndDate"));
        assertEquals("13900000001", PrefsUtil.getString(context(), "acpast_cfg", "Tel"));
        assertEquals(account.loginCode, PrefsUtil.getString(context(), "acpast_cfg", "LoginCode"));
        assertEquals("0", PrefsUtil.getString(context(), "acpast_cfg", "IsPayed"));
        assertEquals("tester1", BaseApplication.userName);
        assertEquals("secret1", BaseApplication.password);
        assertEquals(String.valueOf(account.id), BaseApplication.userId);
        assertEquals(MakerServer.today(), BaseApplication.vipEndDate);
        assertFalse(AppHelper.checkVip(context(), false));
    }

    @Test
    public void loginRefusals() {
        // Both refusals are local: a name shorter than four characters and a password shorter than
        // six.
        login("abc", "secret1");
        assertEquals("请输入注册的用户名", ShadowToast.getTextOfLatestToast());
        login("tester1", "12345");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        registerAndLogin();
        PhonePwdLoginActivity wrong = login("tester1", "wrong12");
        waitForToast("登录失败，用户名或密码错误！");
        assertFalse(wrong.isFinishing());

        // Changing the server's login code makes it differ from the one stored on the phone. The
        // login is then refused with a dialog, and the stored login and end date are cleared.
        server.accounts.get("tester1").loginCode = "another-phone";
        login("tester1", "secret1");
        waitFor(() -> dialogMessage().startsWith("登录失败。你的用户名在多个手机登录"));
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "UserName"));
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "VIPEndDate"));
        assertEquals("", BaseApplication.userId);
    }

    @Test
    public void loginFallsBackToTheBackupServerAndReportsNoNetwork() {
        registerAndLogin();
        // Removing UserName lets the next check prove that the backup login stored it again.
        PrefsUtil.remove(context(), "acpast_cfg", "UserName");
        // The main address is pointed at a port where the connection fails, so the login can only
        // succeed through acpast.dtdz.backup.
        System.setProperty("acpast.dtdz", "http://127.0.0.1:1/");
        PhonePwdLoginActivity backup = login("tester1", "secret1");
        waitFor(backup::isFinishing);
        assertEquals("tester1", PrefsUtil.getString(context(), "acpast_cfg", "UserName"));

        // With the backup address failing as well, the screen can only report the network fault.
        System.setProperty("acpast.dtdz.backup", "http://127.0.0.1:1/");
        login("tester1", "secret1");
        waitForToast("网络故障，关闭WLAN(wifi)，用移动数据(流量)再试下！");
    }

    @Test
    public void changePhoneAndPasswordThenResetIt() {
        registerAndLogin();
        // Mode 2 shows the logged-in user's name itself, which the next assertion checks.
        PhonePwdRegisterActivity change = form(2, null, "13900000009", "secret9", "secret9");
        assertEquals("tester1", ((TextView) change.findViewById(R.id.username)).getText().toString());
        waitFor(change::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13900000009", server.accounts.get("tester1").tel);
        assertEquals("secret9", PrefsUtil.getString(context(), "acpast_cfg", "Password"));

        // This reset fails because the phone on the account was changed to the ...09 number above.
        form(3, "tester1", "13900000001", "secret5", "secret5");
        waitForToast("密码重置失败，用户名或手机号错误！");
        PhonePwdRegisterActivity reset = form(3, "tester1", "13900000009", "secret5", "secret5");
        waitFor(reset::isFinishing);
        assertEquals("密码重置成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("secret5", server.accounts.get("tester1").password);
    }

    /**
     * The page shows the day before the stored end date, in the label format built here. Calendar
     * rolls a day-1 date back into the previous month, and MONTH counts from 0, hence the +1. Day
     * 1 of month 3 therefore shows as the last day of month 2.
     */
    static String dayBefore(String date) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat("y/M/d").parse(date));
        c.add(Calendar.DATE, -1);
        return "服务到期日期：" + c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日";
    }

    @Test
    public void minePageShowsRefreshesAndLogsOut() throws Exception {
        // With getVIPEndDate already "yes", the main page start does not fetch the end date
        // itself, unlike the start tested further down.
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyFragment mine = (MyFragment) main.fragments.get(1);
        mine.rootView.findViewById(R.id.login_name).performClick();
        assertEquals(PhonePwdLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        registerAndLogin();
        // Delivers result code 1, as a successful login does; the mine page then reloads name and
        // date from the stored login.
        shadowOf(main).receiveResult(new Intent(main, PhonePwdLoginActivity.class), 1, null);
        TextView name = mine.rootView.findViewById(R.id.login_name);
        TextView date = mine.rootView.findViewById(R.id.vip_date);
        assertEquals("tester1", name.getText().toString());
        assertEquals(dayBefore(MakerServer.today()), date.getText().toString());

        // After the server's end date changes, a tap on the date asks the server again and redraws
        // it.
        server.accounts.get("tester1").endDate = "2031/3/1";
        date.performClick();
        waitForToast("服务到期日期已经刷新！");
        assertEquals(dayBefore("2031/3/1"), date.getText().toString());

        name.performClick();
        // After logout, the date is fetched for the phone by its flag code, so it shows
        // phoneEndDates' value rather than the account's.
        server.phoneEndDates.put("20261216120000123456", "2030/5/6");
        mine.rootView.findViewById(R.id.logout).performClick();
        assertEquals("点击登录(或用户注册)", name.getText().toString());
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "Password"));
        assertEquals("", BaseApplication.userName);
        String created = dayBefore("2030/5/6");
        waitFor(() -> date.getText().toString().equals(created));
    }

    @Test
    public void mainPageStartLogsInAgainAndFetchesTheEndDateOnce() throws Exception {
        registerAndLogin();
        // The start logs in again with the stored name and password and picks up the payment flag.
        // The shown date comes from the phone's end date.
        server.accounts.get("tester1").endDate = "2032/1/2";
        server.accounts.get("tester1").isPayed = "1";
        server.phoneEndDates.put("20261216120000123456", "2033/4/5");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> PrefsUtil.getString(context(), "acpast_cfg", "getVIPEndDate").equals("yes"));
        waitFor(() -> PrefsUtil.getString(context(), "acpast_cfg", "IsPayed").equals("1"));
        TextView date = ((MyFragment) main.fragments.get(1)).rootView.findViewById(R.id.vip_date);
        assertEquals(dayBefore("2033/4/5"), date.getText().toString());
    }

    @Test
    public void anOfflineMainPageStartOnlyReportsTheNetwork() {
        // With both addresses failing, the start only shows the network toast and stores no end
        // date.
        System.setProperty("acpast.dtdz", "http://127.0.0.1:1/");
        System.setProperty("acpast.dtdz.backup", "http://127.0.0.1:1/");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast("网络故障，检查网络是否打开。或者关闭wifi，用流量试下！");
        waitFor(() -> true);
        assertEquals("", PrefsUtil.getString(context(), "acpast_cfg", "VIPEndDate"));
    }

    @Test
    public void crashLogIsUploadedOnTheNextStart() throws Exception {
        // Starting the splash screen sets the default uncaught-exception handler that this test
        // then calls directly.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The handler exits the process after writing the log. checkExit throws instead, so the
        // test keeps running, and the empty checkPermission allows everything else. The manager is
        // removed in finally.
        SecurityManager exitBlocker = new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitBlocker);
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        File log = new File(context().getFilesDir(), "err_log");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("systemInfo="));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));

        // The next main page start uploads err_log to the server and deletes the local file.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !server.uploads.isEmpty());
        String uploaded = server.uploads.values().iterator().next();
        assertTrue(uploaded.contains("java.lang.IllegalStateException: boom"));
        assertFalse(log.exists());
    }

    @Test
    public void checkVipNeedsAFutureEndDate() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no end date stored, a check that passes true opens the Pay screen. A far-future
        // date passes and opens nothing.
        assertFalse(AppHelper.checkVip(activity, true));
        assertEquals(Pay.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // An unparsable date, a past date and today are all refused.
        for (String date : new String[] {"abcd", "2001/2/3", MakerServer.today()}) {
            PrefsUtil.putString(context(), "acpast_cfg", "VIPEndDate", date);
            assertFalse(date, AppHelper.checkVip(context(), false));
        }
        PrefsUtil.putString(context(), "acpast_cfg", "VIPEndDate", "2999/1/1");
        assertTrue(AppHelper.checkVip(activity, true));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

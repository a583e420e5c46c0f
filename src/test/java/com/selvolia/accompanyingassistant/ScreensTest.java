/*
 * Tests the app's screens with Robolectric: the splash agreement, main-page switching and exit,
 * the plus-button popup, settings, phone-settings help, help, sharing and the message-group page.
 * Message groups are seeded as indexed keys in the MessageGroup preferences plus a count. Renaming
 * or deleting an owned group goes through the MakerServer, whose groups table the tests fill or
 * read. Context-menu choices arrive through menu and Folders.contextItem, and page swipes as raw
 * touch events on the view pager.
 */
package com.selvolia.accompanyingassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.book.db.MessageGroupFragment;
import app.book.db.MyFragment;
import app.prefs.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Harness {
    ActivityController<MainActivity> controller;
    MainActivity main;

    void openMain() {
        PrefsUtil.putString(context(), "acpast_cfg", "getVIPEndDate", "yes");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    String text(View root, int id) {
        // Casts to TextView, so id must name a text view under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theAgreementLinksDeclinesAndMarksEachLaunch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String first = PrefsUtil.getString(context(), "acpast_cfg", "UserFlagCode");
        // The flag code must be exactly 20 digits; the assert's message shows the value read.
        assertTrue(first, first.matches("\\d{20}"));
        splash.findViewById(R.id.policy).performClick();
        Intent policy = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.app-site.example/acpast/policy.htm", policy.getDataString());
        splash.findViewById(R.id.noaccept).performClick();
        // Declining the agreement finishes the splash screen.
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(SplashActivity.class).setup();
        String second = PrefsUtil.getString(context(), "acpast_cfg", "UserFlagCode");
        assertTrue(second.matches("\\d{20}"));
        // A second launch writes a new code rather than keeping the first one.
        assertNotEquals(first, second);
    }

    void swipe(float fromX, float toX) {
        // Sends only a down at fromX and an up at toX, both at y 200 and time 0. In these tests,
        // fromX greater than toX moves to the next page, and the reverse moves back.
        main.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        main.viewPager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void theMainPageSwitchesPagesAndAsksBeforeLeaving() {
        openMain();
        View toolbar = main.findViewById(R.id.toolbar);
        assertEquals("资料", main.topText.getText().toString());
        main.findViewById(R.id.acpast_mine).performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals("我的", main.topText.getText().toString());
        // The chosen tab's label takes the pressed colour.
        assertEquals(main.getColor(R.color.bottom_text_press), main.mineText.getCurrentTextColor());
        main.findViewById(R.id.acpast_main).performClick();
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(main.getColor(R.color.bottom_text_press), main.myBookText.getCurrentTextColor());

        swipe(300, 50);
        assertEquals(1, main.viewPager.getCurrentItem());
        // Leaving page 0 hides the toolbar, and returning to it shows the toolbar again.
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals("我的", main.topText.getText().toString());
        assertEquals(View.VISIBLE, ((MyFragment) main.fragments.get(1)).rootView.getVisibility());
        swipe(50, 300);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("资料", main.topText.getText().toString());

        // The first back press only warns with a toast; the second finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePopupMenuOpensEachOfItsScreens() {
        openMain();
        // Entries and screens pair up by index. create_book and set_soundbook both open
        // SelectBookNameActivity, and topay opens the log-in screen because no user name is stored
        // in this test.
        int[] entries = {R.id.scan_book, R.id.create_book, R.id.set_soundbook, R.id.visual_mediabutton, R.id.topay, R.id.set_nav, R.id.help};
        Class<?>[] screens = {CameraActivity2.class, SelectBookNameActivity.class, SelectBookNameActivity.class,
            VisualMediaButtonActivity.class, PhonePwdLoginActivity.class, PermissionSetActivity.class, ReadmeActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // The popup is opened again each round because tapping an entry dismisses it.
            main.findViewById(R.id.plus_icon).performClick();
            Folders.tapPopup(entries[i]);
            assertFalse(Folders.popup().isShowing());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsAreRestoredAndSaved() {
        SpecalSetActivity settings = Robolectric.buildActivity(SpecalSetActivity.class).setup().get();
        NumberPicker speed = settings.findViewById(R.id.setRunSpeed);
        NumberPicker sleep = settings.findViewById(R.id.setPlaySleepTime);
        // Defaults on a first open: the run message is shown, the speed is 1000 within 500 to
        // 1500, and the sleep time is 2 with a maximum of 10.
        assertTrue(((CheckBox) settings.findViewById(R.id.showRunMes)).isChecked());
        assertEquals(1000, speed.getValue());
        assertEquals(500, speed.getMinValue());
        assertEquals(1500, speed.getMaxValue());
        assertEquals(2, sleep.getValue());
        assertEquals(10, sleep.getMaxValue());

        ActivityController<SpecalSetActivity> controller = Robolectric.buildActivity(SpecalSetActivity.class).setup();
        settings = controller.get();
        ((NumberPicker) settings.findViewById(R.id.setRunSpeed)).setValue(700);
        ((NumberPicker) settings.findViewById(R.id.setPlaySleepTime)).setValue(6);
        ((CheckBox) settings.findViewById(R.id.showSafePasswordSet)).setChecked(false);
        // Pausing stores the speed at once but not the sleep time, which reads 0 until the return
        // button is pressed; that press also sets BaseApplication.sleepLevel to 6.
        controller.pause();
        assertEquals(700, PrefsUtil.getLong(context(), "specalSet", "runSpeed"));
        assertEquals(0, PrefsUtil.getLong(context(), "specalSet", "playSleepTime"));
        settings.findViewById(R.id.rtn).performClick();
        assertEquals(6, PrefsUtil.getLong(context(), "specalSet", "playSleepTime"));
        assertEquals(6, BaseApplication.sleepLevel);
        assertTrue(settings.isFinishing());

        // A new settings screen reads back the stored values.
        settings = Robolectric.buildActivity(SpecalSetActivity.class).setup().get();
        assertEquals(700, ((NumberPicker) settings.findViewById(R.id.setRunSpeed)).getValue());
        assertEquals(6, ((NumberPicker) settings.findViewById(R.id.setPlaySleepTime)).getValue());
        assertFalse(((CheckBox) settings.findViewById(R.id.showSafePasswordSet)).isChecked());
        openMain();
        // With showSafePasswordSet unchecked, the mine page hides its safe password row.
        assertEquals(View.GONE, ((MyFragment) main.fragments.get(1)).rootView.findViewById(R.id.safe_passwd).getVisibility());
    }

    String helpFor(String maker) {
        // The manufacturer is set by reflection before the screen is built. It keeps the last
        // value set, so the screen built after the four calls still sees that maker.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        PermissionSetActivity help = Robolectric.buildActivity(PermissionSetActivity.class).setup().get();
        return text(help.getWindow().getDecorView(), R.id.helpView);
    }

    @Test
    public void phoneSettingsHelpFollowsTheMakerAndOpensSettings() {
        assertTrue(helpFor("HUAWEI").contains("“在其他应用的上层显示”允许开关打开"));
        assertTrue(helpFor("samsung").contains("输入：意外触摸"));
        assertTrue(helpFor("vivo").contains("“单项权限设置”"));
        // A maker the screen does not single out gets the general text.
        String generic = helpFor("Acme");
        assertTrue(generic.contains("全部允许开关都打开"));
        PermissionSetActivity help = Robolectric.buildActivity(PermissionSetActivity.class).setup().get();
        help.findViewById(R.id.quanxian_set).performClick();
        Intent details = shadowOf(help).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details intent targets this app's own package.
        assertEquals("package:com.selvolia.accompanyingassistant", details.getDataString());
        help.findViewById(R.id.fangwucu_set).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(help).getNextStartedActivity().getAction());
    }

    @Test
    public void helpLoadsItsPage() {
        ReadmeActivity readme = Robolectric.buildActivity(ReadmeActivity.class).setup().get();
        // Checks the address the WebView was last asked to load.
        assertEquals("http://www.sina.com.cn", shadowOf((WebView) readme.findViewById(R.id.my_webview)).getLastLoadedUrl());
    }

    @Test
    public void shareGoesToWeChatWhenItIsInstalled() {
        openMain();
        MyFragment mine = (MyFragment) main.fragments.get(1);
        mine.rootView.findViewById(R.id.readme).performClick();
        // Without the WeChat package installed, the readme entry only shows a toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering a package with this name in the shadow package manager is what the next
        // click needs to send the share.
        shadowOf(context().getPackageManager()).installPackage(weChat);
        mine.rootView.findViewById(R.id.readme).performClick();
        Intent share = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share names the WeChat package directly as its component.
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("伴随助手"));
    }

    void group(int i, String name, String owner) {
        // Group i is stored in keys name<i>, password<i>, filename<i> and owerID<i>; callers set
        // the "num" count themselves. The tests use the user's own id for a group the user owns
        // and -1 for a group the user only joined.
        PrefsUtil.putString(context(), "MessageGroup", "name" + i, name);
        PrefsUtil.putString(context(), "MessageGroup", "password" + i, "share" + i);
        PrefsUtil.putString(context(), "MessageGroup", "filename" + i, "file" + i);
        PrefsUtil.putString(context(), "MessageGroup", "owerID" + i, owner);
    }

    void menu(int id, int position) {
        // Every choice is in group 1; the tests use item 0 for a safe open, 1 for delete and 2 for
        // rename.
        main.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, Folders.contextItem(1, id, position));
    }

    @Test
    public void messageGroupsAreTheThirdPage() {
        openMain();
        MessageGroupFragment none = (MessageGroupFragment) main.fragments.get(2);
        // With no groups stored, the page shows the readme text.
        assertEquals(main.getString(R.string.frame_readme1), text(none.rootView, R.id.message));
        AccountTest.registerAndLogin();
        String owner = BaseApplication.userId;
        // The logged-in id is kept in owner and then cleared, so the first row click asks for a
        // log-in.
        BaseApplication.userId = "";
        group(0, "家人", owner);
        group(1, "同学", "-1");
        PrefsUtil.putLong(context(), "MessageGroup", "num", 2);
        // A new main screen is opened so that the page loads the two seeded groups.
        openMain();
        MessageGroupFragment groups = (MessageGroupFragment) main.fragments.get(2);
        swipe(300, 50);
        // Two leftward swipes reach page 2.
        swipe(300, 50);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, groups.rootView.getVisibility());
        ListView list = groups.rootView.findViewById(R.id.message_listview);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, groups.rootView.findViewById(R.id.message).getVisibility());

        shadowOf(list).performItemClick(0);
        assertEquals(PhonePwdLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With the owner logged in again, the same row opens MessageView on that group.
        BaseApplication.userId = owner;
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        MessageView view = Robolectric.buildActivity(MessageView.class, open).setup().get();
        assertEquals("家人", text(view.getWindow().getDecorView(), R.id.message_view_title));

        // Renaming the joined group in row 1 changes only the stored name; the server is not
        // involved.
        menu(2, 1);
        groups.pop.nameEdit.setText("老同学");
        groups.pop.okButton.performClick();
        assertEquals("老同学", PrefsUtil.getString(context(), "MessageGroup", "name1"));

        menu(2, 0);
        groups.pop.nameEdit.setText("亲人");
        groups.pop.okButton.performClick();
        // Renaming the owned group fails while the server holds no entry under owner|name, and the
        // local name stays.
        waitForToast("改名失败！");
        assertEquals("家人", groups.groups.get(0).name);
        // The server keys groups by owner id, a bar and the group name; with this entry in place
        // the rename succeeds and the key moves to the new name.
        server.groups.put(owner + "|家人", "file0");
        menu(2, 0);
        groups.pop.nameEdit.setText("亲人");
        groups.pop.okButton.performClick();
        waitFor(() -> "亲人".equals(PrefsUtil.getString(context(), "MessageGroup", "name0")));
        assertTrue(server.groups.containsKey(owner + "|亲人"));

        menu(1, 1);
        // Deleting the joined group takes effect at once, whereas the owned group goes only after
        // the server answers.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, groups.groups.size());
        menu(1, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> groups.groups.isEmpty());
        assertTrue(server.groups.isEmpty());
        // The count drops to 0 and the page shows its empty message again.
        assertEquals(0, PrefsUtil.getLong(context(), "MessageGroup", "num"));
        assertEquals(View.VISIBLE, groups.rootView.findViewById(R.id.message).getVisibility());
    }

    /** Deletes the only message group, owned by owner, while user 7 is logged in. */
    MessageGroupFragment deleteOnlyGroup(String owner) {
        group(0, "家人", owner);
        PrefsUtil.putLong(context(), "MessageGroup", "num", 1);
        // User 7 owns the group only when the caller passes "7" as owner.
        BaseApplication.userId = "7";
        openMain();
        MessageGroupFragment groups = (MessageGroupFragment) main.fragments.get(2);
        menu(1, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return groups;
    }

    @Test
    public void deletingTheLastJoinedGroupShowsTheEmptyMessage() {
        // Owner -1 marks a joined group, which is removed locally without the server.
        MessageGroupFragment groups = deleteOnlyGroup("-1");
        assertTrue(groups.groups.isEmpty());
        assertEquals(View.VISIBLE, groups.rootView.findViewById(R.id.message).getVisibility());
        assertEquals(main.getString(R.string.frame_readme1), text(groups.rootView, R.id.message));
    }

    @Test
    public void aRefusedDeleteOfAnOwnedGroupKeepsIt() {
        // server.groups is empty, so the server refuses to delete the owned group; a toast appears
        // and both the group and the count stay.
        MessageGroupFragment groups = deleteOnlyGroup("7");
        waitForToast("删除失败！");
        assertEquals(1, groups.groups.size());
        assertEquals(1, PrefsUtil.getLong(context(), "MessageGroup", "num"));
    }

    @Test
    public void aSafeOpenOfAMessageGroupAsksForThePassword() {
        // SafePassword1 holds the value entered below to pass the check.
        PrefsUtil.putString(context(), "acpast_cfg", "SafePassword1", "1234");
        PrefsUtil.putString(context(), "acpast_cfg", "SafePassword2", "5678");
        group(0, "家人", "1");
        PrefsUtil.putLong(context(), "MessageGroup", "num", 1);
        BaseApplication.userId = "1";
        openMain();
        MessageGroupFragment groups = (MessageGroupFragment) main.fragments.get(2);
        menu(0, 0);
        groups.pop.passwordEdit.setText("0000");
        groups.pop.okButton.performClick();
        // A wrong password shows a tip in the popup and starts no screen.
        assertEquals("密码错误", groups.pop.tipText.getText().toString());
        groups.pop.passwordEdit.setText("1234");
        groups.pop.okButton.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageView.class.getName(), open.getComponent().getClassName());
        // The opened screen receives SafeOpen set to true.
        assertTrue(open.getBooleanExtra("SafeOpen", false));
    }
}

/*
 * Shows a help screen telling the user which phone settings to change for the app to work, with
 * text tailored to the device maker. Two buttons open system settings: one opens this app's
 * details page and one opens the main settings screen. A back button closes the activity. The help
 * text is built once in onCreate by picking the manufacturer-specific variant and prefixing a
 * shared introduction.
 */
package com.selvolia.accompanyingassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import db.util.SqlUtils;

public class PermissionSetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_set);

        findViewById(R.id.quanxian_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_APPLICATION_DETAILS_SETTINGS needs a "package:" URI naming the target
                // app, so this opens the details page for this app rather than for another one.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse(SqlUtils.startBuilder("package:").append(getPackageName()).toString());
                intent.setData(uri);
                startActivity(intent);
            }
        });

        findViewById(R.id.fangwucu_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This opens only the top-level settings screen; the help text tells the user to
                // search there for the accidental-touch protection option.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing pops this screen and returns to whichever activity launched it.
                finish();
            }
        });

        // Lowercasing makes the maker checks below case-insensitive; any maker not matched keeps
        // the default two-step text built next.
        String str = Build.MANUFACTURER.toLowerCase();
        String helpStr = "";
        helpStr = SqlUtils.concat(helpStr, "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，全部允许开关都打开。然后点击“权限”，全部权限都允许。\n");
        helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到类似防止手机在口袋里误操作，关闭此功能。");
        // Each matching branch overwrites helpStr from scratch instead of appending. Since the
        // compared strings are distinct, at most one branch applies.
        if (str.equals("huawei")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，“在其他应用的上层显示”允许开关打开。然后点击“权限”，全部权限都允许。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到“防误触模式”设置，关闭此功能。");
        }
        if (str.equals("honor")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，“在其他应用的上层显示”允许开关打开。然后点击“权限”，全部权限都允许。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到“防误触模式”设置，关闭此功能。");
        }
        if (str.equals("xiaomi")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，点击“权限管理”，全部权限都允许。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到类似防止手机在口袋里误操作，关闭此功能。");
        }
        if (str.equals("oppo")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，第1步：全部允许开关都打开(特别是悬浮窗必须允许)。"
                    + "第2步：点击“应用权限”或“权限管理”，除“未使用此应用则移除相关权限”外，其余权限都允许。"
                    + "第3步：锁屏稍后再解锁，如果出现“伴随助手”需要在锁屏上显示的提示，必须点击允许，再次重做第1步和第2步。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到类似防止手机在口袋里误操作，关闭此功能。");
        }
        if (str.equals("vivo")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，点击“权限”，再点击里面的“所有权限”或“单项权限设置”，全部权限都允许。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：防误触。如果能搜索到类似防止手机在口袋里误操作，关闭此功能。");
        }
        // This variant also changes the search keyword for step 2, not just the permission steps
        // in step 1.
        if (str.equals("samsung")) {
            helpStr = "　　1、点击下面的“去设置应用权限”按钮跳转到本应用的应用信息。跳转后，第1步：除“在应用程序未使用时移除权限”外，其余允许开关都打开(特别是悬浮窗必须允许)。"
                    + "第2步：点击“权限”，全部权限都允许。\n";
            helpStr = SqlUtils.concat(helpStr, "　　2、点击下面的“去关闭防误触设置”按钮跳转到手机的设置。跳转后，在“搜索设置项”中输入：意外触摸。如果能搜索到类似防止手机在口袋里误操作，关闭此功能。");
        }
        ((TextView) findViewById(R.id.helpView)).setText("　　本应用正常运行需要修改手机的一些设置，请按照下面的说明修改手机的设置，否则，本应用将不能正常运行。要求全部开关都打开或者全部权限都允许时，注意一定要向上滑动屏幕查看，有可能后面还有权限开关。\n" + helpStr);

    }

}

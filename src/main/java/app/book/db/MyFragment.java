/*
 * Drives the account screen: it shows the logged-in user name and the service end date read from
 * the acpast_cfg preferences, and wires each row of the my_fragment layout to login, logout,
 * payment, password, version-check, share and settings actions. updateViews is the one place that
 * turns stored preferences into view state; it runs on creation, on resume, after a successful
 * login result and after a logout reply. Network calls go through AppHelper.HttpClient with two
 * addresses and report back to handler, with what code 10 for a credential re-check or 100 for a
 * logout. The handler writes the reply into preferences and the BaseApplication static fields
 * before updating the views. rootView must be inflated before updateViews or any handler branch
 * touches a view.
 */
package app.book.db;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.Pay;
import com.selvolia.accompanyingassistant.PhonePwdLoginActivity;
import com.selvolia.accompanyingassistant.PhonePwdRegisterActivity;
import com.selvolia.accompanyingassistant.R;
import com.selvolia.accompanyingassistant.SpecalSetActivity;

import app.prefs.PrefsUtil;
import db.util.SqlUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MyFragment extends Fragment {
    /**
     * Cached copy of the stored UserName, refreshed by each updateViews call; the login row's
     * click reads it to choose between opening the login screen and revealing logout.
     */
    public String userName;
    public View rootView;
    /**
     * Rebuilt on each click of the safe password row and kept here so the popup's button listener,
     * which is created before the popup, can read its fields and dismiss it.
     */
    public InputPopupWindow safePasswordPopup = null;


    /**
     * Receives replies posted by AppHelper.HttpClient; built with the no-argument constructor, it
     * runs on the Looper of the thread that creates the fragment. Each message carries a boolean
     * flag and a data string in its Bundle, and msg.what names the request: 10 for the credential
     * re-check, 100 for the post-logout call.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean reflag = msg.getData().getBoolean("flag");
            // A false flag only adds the network-failure toast; processing still continues into
            // the switch with whatever data string came along.
            if (!reflag) {
                Toast toast = Toast.makeText(getContext(), "网络故障，检查网络是否打开。或者关闭wifi，用流量试下！", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            String rhtml = msg.getData().getString("data");
            switch (msg.what) {
                case 10: {
                    // Success reply: records are separated by '^' and fields within the first
                    // record by '|'; field 2 is the end date in y/M/d form, and the first
                    // character of field 5 is saved as IsPayed.
                    if (rhtml.charAt(0) == '1') {
                        String rh[] = splitWith(MyFragment.this, rhtml, '^');
                        String ra[] = splitWith(MyFragment.this, rh[0], '|');
                        PrefsUtil.putString(getContext(), "acpast_cfg", "VIPEndDate", ra[2]);
                        PrefsUtil.putString(getContext(), "acpast_cfg", "IsPayed", "" + ra[5].charAt(0));
                        // The shown date is one day before the stored one, matching updateViews;
                        // for example a stored day 1 of month 3 displays as the last day of month
                        // 2.
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat fmt = new SimpleDateFormat("y/M/d");
                        try {
                            c.setTime(fmt.parse(ra[2]));
                        } catch (ParseException e) {
                        }
                        c.add(Calendar.DATE, -1);
                        TextView tv = (TextView) rootView.findViewById(R.id.vip_date);
                        tv.setText("服务到期日期：" + c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日");
                        Toast toast = Toast.makeText(getContext(), "服务到期日期已经刷新！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (rhtml.charAt(0) == '0') {
                        Toast toast = Toast.makeText(getContext(), "登录失败，用户名或密码错误！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (rhtml.charAt(0) == '-' && rhtml.charAt(1) == '1') {

                        PrefsUtil.remove(getContext(), "acpast_cfg", "UserName");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "Password");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "ID");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "VIPEndDate");
                        BaseApplication.userName = "";
                        BaseApplication.password = "";
                        BaseApplication.userId = "";
                        BaseApplication.vipEndDate = "";
                        Toast toast = Toast.makeText(getContext(), "登录失败，用户名或密码错误！", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                }
                case 100: {
                    // The logout reply carries one leading character followed by the new end date;
                    // substring(1) drops that character before storing the date and refreshing the
                    // views.
                    PrefsUtil.putString(getContext(), "acpast_cfg", "VIPEndDate", rhtml.substring(1));
                    BaseApplication.vipEndDate = rhtml.substring(1);
                    refresh(MyFragment.this);
                    break;
                }
            }

        }
    };


    /**
     * Static bridge that lets the anonymous handler call the instance's updateViews; splitWith
     * below plays the same role for splitString.
     */
    public static void refresh(MyFragment myFragment) {
        myFragment.updateViews();
    }

    public static String[] splitWith(MyFragment myFragment, String rhtml, char c) {
        return myFragment.splitString(rhtml, c);
    }

    /**
     * The separator is escaped with a backslash so characters such as '|' and '^' are matched
     * literally by the regex. When text ends with the separator, it is first passed through
     * SqlUtils.concat with a space, because String.split on its own discards trailing empty
     * fields, so "a|b|" would otherwise yield only two parts.
     */
    public final String[] splitString(String text, char c) {
        if (text.length() > 0 && text.charAt(text.length() - 1) == c)
            text = SqlUtils.concat(text, " ");
        return text.split("\\" + c);
    }


    /**
     * Refreshes account state each time the fragment returns, since the login, payment or settings
     * screens may have changed the stored values. The safe password row and its divider are hidden
     * only when the specalSet preference showSafePasswordSet is exactly "no".
     */
    @Override
    public void onResume() {
        super.onResume();
        updateViews();
        if (PrefsUtil.getString(getActivity().getApplicationContext(), "specalSet", "showSafePasswordSet").equals("no")) {
            rootView.findViewById(R.id.safe_passwd).setVisibility(View.GONE);
            rootView.findViewById(R.id.safe_passwd_line).setVisibility(View.GONE);

        } else {
            rootView.findViewById(R.id.safe_passwd).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.safe_passwd_line).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                  ViewGroup viewGroup, Bundle bundle) {
        // Inflated first because updateViews and every listener below look up their views through
        // rootView.
        rootView = layoutInflater.inflate(R.layout.my_fragment, viewGroup,
                false);
        updateViews();
        rootView.findViewById(R.id.login_name).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same threshold as updateViews, where more than two characters
                        // counts as logged in. When logged out, the login screen is started with
                        // request code 1000 so onActivityResult can refresh the views.
                        if (userName.length() < 3) {
                            Intent intent = new Intent(getContext(), PhonePwdLoginActivity.class);
                            startActivityForResult(intent,1000);
                        } else {
                            View tv_logout = rootView.findViewById(R.id.logout);
                            tv_logout.setVisibility(View.VISIBLE);
                        }

                    }
                }
        );

        rootView.findViewById(R.id.vip_date).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the end date re-sends the saved credentials to refresh it;
                        // nothing is sent unless a stored password longer than one character
                        // exists.
                        String newPassword = PrefsUtil.getString(getContext(), "acpast_cfg", "Password");
                        if (newPassword.length() > 1) {
                            String newuname = PrefsUtil.getString(getContext(), "acpast_cfg", "UserName");
                            String loginCode = PrefsUtil.getString(getContext(), "acpast_cfg", "LoginCode");
                            // A missing or one-character LoginCode is replaced by "0" before it
                            // goes into the form.
                            if (loginCode.length() < 2) loginCode = "0";
                            AppHelper.HttpClient client = new AppHelper.HttpClient();
                            // dtdz is called with true and then false to get the two addresses of
                            // usr_man.asp, which postWithFallback receives in that order.
                            String urlStrA = ((BaseApplication) getActivity().getApplication()).dtdz("usr_man.asp", true);
                            String urlStrB = ((BaseApplication) getActivity().getApplication()).dtdz("usr_man.asp", false);
                            String params = "UserName=" + AppHelper.formValue(newuname) + "&Password=" + AppHelper.formValue(newPassword) + "&LoginCode=" + loginCode;

                            try {
                                params = params + "&Oper=login";
                                // The reply reaches handler as what 10, where it updates
                                // VIPEndDate and IsPayed or handles a rejected login.
                                client.postWithFallback(urlStrA, urlStrB, params, handler, 10);
                            } catch (Exception e) {
                            }

                        }

                    }
                }
        );


        rootView.findViewById(R.id.logout).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout clears the local field, the four acpast_cfg keys and the
                        // BaseApplication statics before calling updateViews, so the screen shows
                        // the logged-out state at once.
                        View tv_logout = rootView.findViewById(R.id.logout);
                        tv_logout.setVisibility(View.GONE);
                        userName = "";
                        PrefsUtil.remove(getContext(), "acpast_cfg", "UserName");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "Password");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "ID");
                        PrefsUtil.remove(getContext(), "acpast_cfg", "VIPEndDate");
                        BaseApplication.userName = "";
                        BaseApplication.password = "";
                        BaseApplication.userId = "";
                        BaseApplication.vipEndDate = "";
                        updateViews();
                        AppHelper.HttpClient client = new AppHelper.HttpClient();
                        String params;
                        // After the account is cleared, an Oper=create request carrying the device
                        // IMEI from PrefsUtil is posted; its reply comes back as what 100 and
                        // supplies a new VIPEndDate.
                        params = SqlUtils.startBuilder("Oper=create&Imei=").append(PrefsUtil.getImei(getContext())).toString();
                        try {
                            client.postWithFallback(((BaseApplication) getActivity().getApplication()).dtdz("usr_man.asp", true), ((BaseApplication) getActivity().getApplication()).dtdz("usr_man.asp", false), params, handler, 100);
                        } catch (Exception e) {
                        }
                    }
                }
        );


        rootView.findViewById(R.id.pay).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the stored name rather than the field, so the check reflects
                        // preferences even if updateViews has not run since the last change; an
                        // empty name sends the user to login instead of the payment screen.
                        String userName = PrefsUtil.getString(getContext(), "acpast_cfg", "UserName");

                        Intent intent;
                        if (userName.length() < 1) {
                            Toast toast = Toast.makeText(getContext(), "请先登录！", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            intent = new Intent(getActivity(), PhonePwdLoginActivity.class);
                        } else {
                            intent = new Intent(getActivity(), Pay.class);
                        }
                        startActivity(intent);
                    }
                }
        );

        rootView.findViewById(R.id.rewrite_phone_passwd).setOnClickListener(//修改手机密码

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(getActivity(), PhonePwdRegisterActivity.class);
                        intent.putExtra("type", 2);
                        startActivity(intent);
                    }
                }
        );


        rootView.findViewById(R.id.safe_passwd).setOnClickListener(
                //设置安全密码
                new View.OnClickListener() {
                    public void onClick(View v) {
                        View.OnClickListener itemsOnClick = new View.OnClickListener() {
                            public void onClick(View v) {
                                // OK button validation runs in order and stops at the first
                                // failure, writing a message into tipText. Each password needs at
                                // least four characters, each must equal its repeat field, and the
                                // two passwords must differ. Only when all checks pass are
                                // SafePassword1 and SafePassword2 saved and the popup dismissed.
                                switch (v.getId()) {
                                    case R.id.btn_ok_popwindow:     //确定按钮监听器操作
                                        String sp1 = safePasswordPopup.safePassword1.getText().toString();
                                        String sp2 = safePasswordPopup.safePassword2.getText().toString();
                                        String sp3 = safePasswordPopup.safePassword3.getText().toString();
                                        String sp4 = safePasswordPopup.safePassword4.getText().toString();
                                        if (sp1.length() < 4) {
                                            safePasswordPopup.tipText.setText("请输入安全密码1");
                                            return;
                                        }
                                        if (!sp1.equals(sp2)) {
                                            safePasswordPopup.tipText.setText("安全密码1和重复安全密码1要相同");
                                            return;
                                        }
                                        if (sp3.length() < 4) {
                                            safePasswordPopup.tipText.setText("请输入安全密码2");
                                            return;
                                        }
                                        if (!sp3.equals(sp4)) {
                                            safePasswordPopup.tipText.setText("安全密码2和重复安全密码2要相同");
                                            return;
                                        }
                                        if (sp1.equals(sp3)) {
                                            safePasswordPopup.tipText.setText("安全密码1和安全密码2不能相同");
                                            return;
                                        }

                                        PrefsUtil.putString(getContext(), "acpast_cfg", "SafePassword1", sp1);
                                        PrefsUtil.putString(getContext(), "acpast_cfg", "SafePassword2", sp3);
                                        safePasswordPopup.dismiss();
                                        break;
                                    // The delete button removes both stored safe passwords without
                                    // any check.
                                    case R.id.btn_delsafe_popwindow:
                                        PrefsUtil.remove(getContext(), "acpast_cfg", "SafePassword1");
                                        PrefsUtil.remove(getContext(), "acpast_cfg", "SafePassword2");
                                        safePasswordPopup.dismiss();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        safePasswordPopup = new InputPopupWindow(getActivity(), itemsOnClick, 4);
                        // Both fields of each pair are pre-filled with the same stored value, so
                        // pressing OK without edits passes the repeat checks and saves the values
                        // again.
                        String sp1 = PrefsUtil.getString(getContext(), "acpast_cfg", "SafePassword1");
                        String sp2 = PrefsUtil.getString(getContext(), "acpast_cfg", "SafePassword2");
                        safePasswordPopup.safePassword1.setText(sp1);
                        safePasswordPopup.safePassword2.setText(sp1);
                        safePasswordPopup.safePassword3.setText(sp2);
                        safePasswordPopup.safePassword4.setText(sp2);
                        //设置popupWindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
                        safePasswordPopup.showAtLocation((View) rootView.findViewById(R.id.my_fragment), Gravity.CENTER, 0, 0);
                    }
                }

        );
        rootView.findViewById(R.id.check_version).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)

                    {
                        // Starts the update service implicitly by action, limited to the app's own
                        // package by setPackage. The bundle asks it to start a manual check, with
                        // isAuto false, against the address from gxdz(true).
                        Intent intent = new Intent();
                        Bundle map1 = new Bundle();
                        intent.setPackage("com.selvolia.accompanyingassistant");
                        intent.setAction("com.selvolia.accompanyingassistant.ApkUpdateService");
                        map1.putString("action", "start");
                        map1.putBoolean("isAuto", false);
                        String serverUrl = ((BaseApplication) getActivity().getApplication()).gxdz(true);
                        map1.putString("versionUrl", serverUrl);
                        intent.putExtras(map1);
                        getActivity().startService(intent);
                    }
                }

        );
        rootView.findViewById(R.id.readme).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)

                    {
                        Context ctx = getActivity().getApplicationContext();
                        // Scans every installed package for this name, ignoring case. If it is
                        // absent, a toast asks the user to install the app; otherwise a plain-text
                        // share is sent straight to the named share activity inside it.
                        final String packageName = "com.tencent.mm";
                        boolean isGrant = false;
                        PackageManager pm = ctx.getPackageManager();
                        List<PackageInfo> packageList = pm.getInstalledPackages(0);
                        for (int i = 0; i < packageList.size(); i++) {
                            PackageInfo pack = packageList.get(i);
                            if (pack.packageName.equalsIgnoreCase(packageName)) {
                                isGrant = true;
                                break;
                            }
                        }
                        if (!isGrant) {
                            Toast.makeText(ctx, "请先安装" + "微信", Toast.LENGTH_LONG).show();
                        } else {
                            Intent wechatIntent = new Intent(Intent.ACTION_SEND);
                            wechatIntent.setType("text/plain");
                            wechatIntent.putExtra(Intent.EXTRA_SUBJECT, "资料自动录入、保密快捷搜索和查看以及保密播放录音资料的好帮手-APP“伴随助手”分享");
                            wechatIntent.putExtra(Intent.EXTRA_TEXT, "资料自动录入、保密快捷搜索和查看以及保密播放录音资料的好帮手-APP“伴随助手”分享详情点击访问后面网址http://www.app-share.example/acpast/wx.htm");
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from the application context rather than from an Activity.
                            wechatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName cop = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            wechatIntent.setComponent(cop);
                            ctx.startActivity(wechatIntent);
                        }
                    }
                }
        );

        (rootView.findViewById(R.id.specalSet)).setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        intent = new Intent(getActivity(), SpecalSetActivity.class);
                        startActivity(intent);
                    }
                }
        );


        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from the login screen started with request 1000 triggers a refresh
        // here; any other result leaves the views alone until onResume runs.
        if ((requestCode == 1000) && (resultCode == 1)) {
            updateViews();
            return;
        }

    }

    /**
     * Rebuilds the account rows from acpast_cfg. An end date longer than two characters is parsed
     * as y/M/d and shown one day earlier; otherwise the date text is cleared. A stored UserName
     * longer than two characters is shown and makes the logout and change-password rows visible;
     * otherwise a login prompt appears and those rows are hidden. It also refreshes the userName
     * field that the login row's click relies on.
     */
    public final void updateViews() { //刷新VIP情况

        String endDate = PrefsUtil.getString(getContext(), "acpast_cfg", "VIPEndDate");
        if (endDate.length() > 2) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat fmt = new SimpleDateFormat("y/M/d");
            try {
                // If parsing fails, the Calendar keeps the current time, so the text then shows
                // the day before today.
                c.setTime(fmt.parse(endDate));
            } catch (ParseException e) {
            }
            c.add(Calendar.DATE, -1);
            TextView tv = (TextView) rootView.findViewById(R.id.vip_date);
            tv.setText(SqlUtils.startBuilder("服务到期日期：").append(c.get(Calendar.YEAR)).append("年").append(c.get(Calendar.MONTH) + 1).append("月").append(c.get(Calendar.DATE)).append("日").toString());

        } else {
            TextView tv = (TextView) rootView.findViewById(R.id.vip_date);
            tv.setText("");
        }
        // One visibility value drives logout, the change-password row and its divider, so they
        // always appear or hide together.
        int show = View.GONE;
        userName = PrefsUtil.getString(getContext(), "acpast_cfg", "UserName");
        if (userName.length() > 2) {
            TextView tv = (TextView) rootView.findViewById(R.id.login_name);
            tv.setText(userName);
            show = View.VISIBLE;
        } else {
            TextView tv = (TextView) rootView.findViewById(R.id.login_name);
            tv.setText("点击登录(或用户注册)");
        }
        View tv_logout = rootView.findViewById(R.id.logout);
        tv_logout.setVisibility(show);
        rootView.findViewById(R.id.rewrite_phone_passwd).setVisibility(show);
        rootView.findViewById(R.id.rewrite_phone_passwd_line).setVisibility(show);


    }

}

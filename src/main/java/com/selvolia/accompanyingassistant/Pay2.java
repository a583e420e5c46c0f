/*
 * Shows a payment instruction screen and hands a fixed 20.00 transfer off to an external payment
 * app through a deep link. onCreate first clears the stored "zifubao" and "Name" preference
 * entries when the saved "IsPayed" value starts with '1', then renders the tip text and wires two
 * buttons. The pay button builds the link from the payee taken from the application object, the
 * amount and a note holding the stored user name, and the back button closes the screen. Every
 * preference read here uses the "acpast_cfg" store.
 */
package com.selvolia.accompanyingassistant;

import app.prefs.PrefsUtil;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Pay2 extends BaseActivity {

    /**
     * The flag picks where the payee name comes from: true reads the stored "Name" preference,
     * false asks the application object; only the styled short text below ever reaches the message
     * view.
     */
    public final void showPayTip(boolean isfromzfb) {
        String sksjh;
        if (isfromzfb) {
            sksjh = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "Name");
        } else {
            sksjh = ((BaseApplication) getApplication()).skxm();
        }
        // Detailed transfer instructions; built but not shown, the short tip below is displayed instead
        String str = "　　使用支付宝转账20元到指定收款人，并申请转账记录的电子回单到指定邮箱，服务费期限延长1年(在现有服务期限基础上延长，可累加)。具体操作方法如下(共4步)：\n";
        if (isfromzfb) {
            str = "　　使用支付宝转账20元到指定收款人，并申请转账记录的电子回单到指定邮箱，服务费期限1年(从转账成功日期开始计算。不累加，多转无效并且不退款，后果自负)。具体操作方法如下(共4步)：\n";
        }
        str += "　　1、点击下面的“使用支付宝付款”按钮，把服务费转给" +
                sksjh +
                "。不要改动支付宝转账里面的金额和备注信息。\n" +
                "　　2、转账完成后，点击支付宝右下角的“我的”，点击里面的“账单”，点击刚才服务费的转账记录进入转账的“账单详情”。\n" +
                "　　3、点击账单详情里的“申请电子回单”(可能需要向上滑动屏幕才能看到)，需要补全收款人姓名时，补全(收款人姓名：" +
                sksjh +
                ")。" +
                "需要填写邮箱时，切换到本应用，点击“复制电子回单接收邮箱”，再切换到支付宝，粘贴复制的邮箱。完成电子回单申请。\n" +
                "　　4、在申请电子回单4小时后，点击“个人中心”里的“服务到期日期”将会看到服务日期发生变化。如果24小时后还没有看到变化，请联系我，电话：13800000000。";
        SpannableStringBuilder ssb = new SpannableStringBuilder("　　点击下面的“使用支付宝付款”按钮，使用支付宝转账20元，服务期限将延长1年。\n　　转账时不要添加备注，直接点击“确认转账”！\n　　点击“确认转账”后，可能会出现“本次交易可能出现风险.....支付宝中断了本次操作”的提示，点击“确定”后，等10多秒左右后，再次点击“确认转账”，有时要反复试几次！\n　　在转账成功4小时后，点击“个人中心”里的“服务到期日期”将会看到服务日期发生变化。如果24小时后还没有看到变化，请联系我，电话：13800000000。");
        // The red span uses fixed character offsets 42 to 150 of the literal above, so rewording
        // the text shifts what is highlighted, and shortening it below 150 characters makes
        // setSpan throw.
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#f45b5b")), 42, 150, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tvtxt = findViewById(R.id.message);
        tvtxt.setText(ssb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay2);

        String ispayed = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "IsPayed");
        // Checking the length first keeps charAt from failing on an empty stored value.
        if (ispayed.length() > 0 && ispayed.charAt(0) == '1') {
            PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "zifubao");
            PrefsUtil.remove(getApplicationContext(), "acpast_cfg", "Name");
        }
        int countzfb = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "zifubao").length();
        showPayTip(false);

        findViewById(R.id.to_zifubao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sksjh = ((BaseApplication) getApplication()).sksjh();
                if (sksjh.length() <= 1) {
                    sksjh = ((BaseApplication) getApplication()).sksjh();
                }
                String username = PrefsUtil.getString(getApplicationContext(), "acpast_cfg", "UserName");

                try {
                    String amount = "20.00";
                    // Payee, amount and note are placed into the biz_data query value as a
                    // JSON-shaped string.
                    Uri uri = Uri.parse("alipays://platformapi/startapp?appId=20000123&actionType=scan&biz_data={\"s\": \"money\",\"u\":\"" + sksjh + "\",\"a\": \"" + amount + "\",\"m\":\"" + "伴随助手服务费，用户名：" + username + "\"}");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast mToast = Toast.makeText(getApplicationContext(),
                            "无法启动到支付宝，请检查您是否安装了支付宝！",
                            android.widget.Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen and returns to whichever screen opened it.
                finish();
            }
        });
    }
}

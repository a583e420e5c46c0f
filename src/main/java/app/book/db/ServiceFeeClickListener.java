/*
 * Builds a service-fee note that includes the UserName stored in acpast_cfg and passes it to
 * Pay.copyTextOf.
 */
package app.book.db;

import android.view.View;

import com.selvolia.accompanyingassistant.Pay;

import app.prefs.PrefsUtil;

public class ServiceFeeClickListener implements View.OnClickListener {
    public final Pay pay;

    public ServiceFeeClickListener(Pay pay) {
        this.pay=pay;
    }

    @Override
    public void onClick(View v) {
        String userName= PrefsUtil.getString(pay.getApplicationContext(),"acpast_cfg","UserName");
        Pay.copyTextOf(pay,"伴随助手服务费，用户名："+userName+"。");
    }
}

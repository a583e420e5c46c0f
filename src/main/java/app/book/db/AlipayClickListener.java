/*
 * Reads the account text stored under zifubao in acpast_cfg and passes it to Pay.copyTextOf.
 */
package app.book.db;

import android.view.View;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.Pay;

import app.prefs.PrefsUtil;

public class AlipayClickListener implements View.OnClickListener {
    public final Pay pay;

    public AlipayClickListener(Pay pay) {
        this.pay=pay;
    }

    @Override
    public void onClick(View v) {
        String payAccount;
        payAccount= PrefsUtil.getString(pay.getApplicationContext(),"acpast_cfg","zifubao");
        // A stored value shorter than two characters, empty included, is replaced by the
        // application's sksjh() value.
        if (payAccount.length()<2) payAccount=((BaseApplication) pay.getApplication()).sksjh();
        Pay.copyTextOf(pay,payAccount);
    }
}

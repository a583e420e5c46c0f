/*
 * Passes the application's yxdz() value to Pay.copyTextOf for the Pay screen this listener was
 * created with.
 */
package app.book.db;

import android.view.View;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.Pay;

public class PayAddressClickListener implements View.OnClickListener {
    public final Pay pay;

    public PayAddressClickListener(Pay pay) {
        this.pay=pay;
    }

    @Override
    public void onClick(View v) {
        Pay.copyTextOf(pay,((BaseApplication)(pay.getApplication())).yxdz());
    }
}

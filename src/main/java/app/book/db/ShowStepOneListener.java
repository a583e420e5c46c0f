/*
 * Switches the Pay floating view to step one: step1_body is shown, step2_body hidden,
 * display_step1 hidden and display_step2 shown. ShowStepTwoListener sets the exact opposite
 * states, so the two listeners toggle between the steps.
 */
package app.book.db;

import android.view.View;

import com.selvolia.accompanyingassistant.Pay;
import com.selvolia.accompanyingassistant.R;

public class ShowStepOneListener implements View.OnClickListener {
    public final Pay pay;
    public ShowStepOneListener(final Pay pay) {
        this.pay=pay;
    }

    @Override
    public void onClick(View v) {
        this.pay.floatingView.findViewById(R.id.step1_body).setVisibility(View.VISIBLE);
        this.pay.floatingView.findViewById(R.id.step2_body).setVisibility(View.GONE);
        this.pay.floatingView.findViewById(R.id.display_step1).setVisibility(View.GONE);
        this.pay.floatingView.findViewById(R.id.display_step2).setVisibility(View.VISIBLE);
    }
}

/*
 * Switches the Pay floating view to step two: step2_body is shown, step1_body hidden,
 * display_step2 hidden and display_step1 shown. This is the mirror of ShowStepOneListener, so both
 * must keep the same four views in step.
 */
package app.book.db;

import android.view.View;

import com.selvolia.accompanyingassistant.Pay;
import com.selvolia.accompanyingassistant.R;

public class ShowStepTwoListener implements View.OnClickListener {
    public final Pay pay;
    public ShowStepTwoListener(final Pay pay) {
        this.pay=pay;
    }

    @Override
    public void onClick(View v) {
        this.pay.floatingView.findViewById(R.id.step2_body).setVisibility(View.VISIBLE);
        this.pay.floatingView.findViewById(R.id.step1_body).setVisibility(View.GONE);
        this.pay.floatingView.findViewById(R.id.display_step2).setVisibility(View.GONE);
        this.pay.floatingView.findViewById(R.id.display_step1).setVisibility(View.VISIBLE);
    }
}

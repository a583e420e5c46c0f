/*
 * Lets the user drag the floating window of a Pay instance and toggle its main view. A drag moves
 * the window's layout params by the raw finger movement. A touch shorter than 500 ms toggles the
 * main_view visibility instead.
 */
package app.book.db;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.selvolia.accompanyingassistant.Pay;
import com.selvolia.accompanyingassistant.R;

public class FloatTouchListener implements View.OnTouchListener {
    public final Pay owner;
    public final WindowManager.LayoutParams params;
    /**
     * Screen-space coordinates from getRawX/getRawY. Using the view's local coordinates would be
     * thrown off as the window itself moves.
     */
    public int lastRawX,lastRawY,deltaX,deltaY,rawX,rawY;
    public  long 	downTime ;
    public FloatTouchListener(Pay o,WindowManager.LayoutParams p)
    {
        owner = o;
        params = p;
        downTime = 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            this.lastRawX = (int) e.getRawX();
            this.lastRawY = (int) e.getRawY();
            deltaX = 0;
            deltaY = 0;
            downTime  = System.currentTimeMillis();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            this.rawX = (int) e.getRawX();
            this.rawY = (int) e.getRawY();
            // Each move applies only the step since the previous event. For example, going from
            // (100,200) to (110,195) adds 10 to params.x and -5 to params.y.
            deltaX = this.rawX - this.lastRawX;
            deltaY = this.rawY - this.lastRawY;
            this.lastRawX = this.rawX;
            this.lastRawY = this.rawY;

            this.params.x += deltaX;
            this.params.y += deltaY;
            owner.windowManager.updateViewLayout(owner.floatingView, params);
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            // A short tap toggles the main view, otherwise the window layout is refreshed
            if((System.currentTimeMillis() - downTime)<500)
            {
                    if (owner.floatingView.findViewById(R.id.main_view).getVisibility() == View.GONE)
                    	owner.floatingView.findViewById(R.id.main_view).setVisibility(View.VISIBLE);
					else
						owner.floatingView.findViewById(R.id.main_view).setVisibility(View.GONE);

            }
            else{
            owner.windowManager.updateViewLayout(owner.floatingView, params);
            }
        }
        // The event is always consumed, so the view's own click handling never runs.
        return true;
    }
}

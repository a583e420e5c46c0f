/*
 * Routes touch events to app-wide handling. Each event goes to the application object's
 * handleExternalTouch, whose answer decides whether the touched view still receives it.
 */
package app.book.db;

import android.view.MotionEvent;
import android.view.View;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.MainActivity;

/*------------------------------------------------------------------------------
【文件目的】用于监听对整个应用的触摸事件。
------------------------------------------------------------------------------*/
public class AppTouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    /*-------------------------------------------------------------------------------
    【构造方法】
    -------------------------------------------------------------------------------*/
    public AppTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    /*-------------------------------------------------------------------------------
    【重写】
    -------------------------------------------------------------------------------*/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast requires the app's Application to be BaseApplication. Returning true consumes
        // the event, while false leaves it to the view's own handling.
        if (((BaseApplication)activity.getApplicationContext()).handleExternalTouch(event)) {
            return true;
        }
        return false;
    }
}

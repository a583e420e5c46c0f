/*
 * Passes every touch on the attached view to BaseApplication.handleExternalTouch. It reports the
 * event as consumed only when that call returns true, so the view handles it normally otherwise.
 */
package app.book.db;

import android.view.MotionEvent;
import android.view.View;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.BookView;

public class BookViewTouchListener implements View.OnTouchListener {
    public final BookView bookView;

    public BookViewTouchListener(BookView bookView) {
        this.bookView=bookView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The application context must be a BaseApplication or this cast throws.
        BaseApplication baseApplication=(BaseApplication)bookView.getApplicationContext();
        if (baseApplication.handleExternalTouch(event)) return true;
        return false;
    }
}

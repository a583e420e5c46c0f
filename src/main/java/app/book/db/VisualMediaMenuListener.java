/*
 * Popup-menu click handler that closes the popup and opens the visual media button screen.
 */
package app.book.db;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.MainActivity;
import com.selvolia.accompanyingassistant.VisualMediaButtonActivity;

public class VisualMediaMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public VisualMediaMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        // Started with startActivity, so nothing is returned to MainActivity.
        Intent intent=new Intent(activity, VisualMediaButtonActivity.class);
        activity.startActivity(intent);
    }
}

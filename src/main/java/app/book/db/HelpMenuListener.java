/*
 * Popup-menu click handler that closes the popup and opens the readme screen.
 */
package app.book.db;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.ReadmeActivity;
import com.selvolia.accompanyingassistant.MainActivity;

public class HelpMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public HelpMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        // 点击其他弹出项的操作
        popupWindow.dismiss(); // 关闭弹出框
        // The application context only supplies the package for the Intent; the activity starts
        // it, so the screen joins the current task.
        Intent intent=new Intent(activity.getApplicationContext(), ReadmeActivity.class);
        activity.startActivity(intent);
    }
}

/*
 * Popup-menu click handler that closes the popup and opens the book-name screen with the create
 * flag set.
 */
package app.book.db;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.MainActivity;
import com.selvolia.accompanyingassistant.SelectBookNameActivity;

public class CreateBookMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public CreateBookMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        // 点击其他弹出项的操作
        popupWindow.dismiss(); // 关闭弹出框
        Intent intent=new Intent(activity, SelectBookNameActivity.class);
        // isOnlyCreate is passed as true. The screen is started with startActivity, so no result
        // returns to MainActivity.
        intent.putExtra("isOnlyCreate",true);
        activity.startActivity(intent);
    }
}

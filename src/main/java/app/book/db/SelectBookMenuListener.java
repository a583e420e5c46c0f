/*
 * Popup-menu click handler that closes the popup and opens the book-name screen for selection,
 * expecting a chosen book back.
 */
package app.book.db;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.MainActivity;
import com.selvolia.accompanyingassistant.SelectBookNameActivity;

/*选择有声书本的点击监听器*/
public class SelectBookMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public SelectBookMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        // 点击其他弹出项的操作
        popupWindow.dismiss(); // 关闭弹出框
        Intent intent=new Intent(activity,SelectBookNameActivity.class);
        intent.putExtra("IsMustSoundBook",true);
        intent.putExtra("isOnlySelect",true);
        // Request code 4000 lets MainActivity's onActivityResult recognise the reply from this
        // screen. IsMustSoundBook and isOnlySelect are both passed as true.
        activity.startActivityForResult(intent,4000);
    }
}

/*
 * Popup-menu click handler that closes the popup and opens the camera screen for book capture.
 */
package app.book.db;

import android.view.View;
import android.widget.PopupWindow;

import com.selvolia.accompanyingassistant.CameraActivity2;
import com.selvolia.accompanyingassistant.MainActivity;

/*对应选项监听器*/
public class CameraMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public CameraMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v)
    {
        // 点击其他弹出项的操作
        popupWindow.dismiss(); // 关闭弹出框
        // Passes request code 2005, the BOOK layer type and the absolute path of the app-private
        // files directory.
        CameraActivity2.launch(activity, 2005, CameraActivity2.LayerType.BOOK, activity.getFilesDir().getAbsolutePath());

    }
}

/*
 * Popup-menu click handler: a user with no stored user name is sent to the phone login screen, and
 * any other user goes straight to the Pay screen.
 */
package app.book.db;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.selvolia.accompanyingassistant.MainActivity;
import com.selvolia.accompanyingassistant.Pay;
import com.selvolia.accompanyingassistant.PhonePwdLoginActivity;

import app.prefs.PrefsUtil;

public class PayMenuListener implements View.OnClickListener
{
    public final MainActivity activity;
    public final PopupWindow popupWindow;

    public PayMenuListener(MainActivity activity, PopupWindow popupWindow)
    {
        this.activity=activity;
        this.popupWindow=popupWindow;
    }

    @Override
    public void onClick(View v) {
        popupWindow.dismiss();
        // UserName is read from the acpast_cfg settings, the same name checkVip uses. An empty
        // name counts as not logged in.
        int userName_lenth= PrefsUtil.getString(activity.getApplicationContext(),"acpast_cfg","UserName").length();
        if (userName_lenth<1)
        {
            Toast toast=Toast.makeText(activity.getApplicationContext(),"请先登录！",Toast.LENGTH_LONG);
            // The toast is centered and uses the long duration, and it is shown just before the
            // login screen opens.
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            Intent intent=new Intent(activity, PhonePwdLoginActivity.class);
            activity.startActivity(intent);
        }
        else
        {
            activity.startActivity(new Intent(activity, Pay.class));
        }
    }
}

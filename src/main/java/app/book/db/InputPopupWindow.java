/*
 * Builds a popup input dialog whose visible section and bound fields depend on a mode number from
 * 1 to 6. Modes 1 to 4 show password, group, rename and safe-password forms. Modes 5 and 6 add a
 * name field plus record and play buttons that drive the application's recorder and player through
 * BaseApplication. The playing and recording flags switch each button between start and stop.
 * Playback completion comes back through playHandler, which BaseApplication reaches via its static
 * exitTarget. The OK button and, in mode 4, the delete button report to the caller's listener.
 * Dismissal stops all audio and clears exitTarget.
 */
package app.book.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvolia.accompanyingassistant.BaseApplication;
import com.selvolia.accompanyingassistant.R;

public class InputPopupWindow extends PopupWindow{

    /**
     * Only the fields that belong to the chosen mode are assigned; the rest stay null.
     */
    public EditText nameEdit,passwordEdit,safePassword1,safePassword2;
    public EditText safePassword3,safePassword4;
    public TextView tipText;
    public Button okButton;
    public View contentView;
    /**
     * These static fields are shared by every instance. Each new popup overwrites activity and
     * mode, so the handler of an older popup reads the newest values.
     */
    public static Activity activity ;
    public static int mode;
    /**
     * Read only when a record or play button is clicked, so it can be set after construction but
     * before the user taps.
     */
    public static String soundPath;
    /**
     * Copied into the name field when a mode 5 or 6 popup is constructed, so it must be set before
     * that.
     */
    public static String defaultName="";
    /**
     * Each flag chooses whether the next click on its button stops or starts. A flag is reset when
     * the action stops or when playback reports completion.
     */
    public boolean playing=false,recording=false;

    /**
     * What 1 and 2 come from BaseApplication after playback started through this popup. Both reset
     * the play button. What 2 also stops the player and shows a notice that free users may play at
     * most 20 seconds.
     */
    public Handler playHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            if(msg.what == 1||msg.what == 2) {
                playing = false;
                TextView btn = null;
                String prefix = "";
                // The button and its label prefix are chosen from the static mode, which matches
                // this popup's own layout only while it is the newest popup.
                if(mode == 5){
                    btn = contentView.findViewById(R.id.type_name_sound_play);
                    prefix = "录音文件";
                }
                if(mode == 6) {
                    btn = contentView.findViewById(R.id.item_name_sound_play);
                    prefix = "资料";
                }
                btn.setText(prefix + "名称声音播放");
            }
            if(msg.what == 2){
                BaseApplication app=((BaseApplication)activity.getApplicationContext());
                app.stopPlayer();

                // show() must run before getButton, because the dialog's buttons exist only after
                // the dialog has been shown.
                Button btnOK = new AlertDialog.Builder(activity)
                        .setTitle("播放")
                        .setMessage("免费用户最长播放20秒！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show().getButton(AlertDialog.BUTTON_POSITIVE);
                // The cast assumes the dialog lays out its buttons in a LinearLayout. The button
                // is then given wrap-content size, centred, with fixed margins and the app's blue
                // background.
                LinearLayout.LayoutParams btnLp =
                        (LinearLayout.LayoutParams)btnOK.getLayoutParams();
                btnLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                btnLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                btnLp.gravity = Gravity.CENTER;
                btnLp.setMargins(40, 20, 40, 20);
                btnOK.setLayoutParams(btnLp);
                btnOK.setBackground(activity.getResources().getDrawable(R.drawable.ui_btn_blue_bg));
                btnOK.setTextColor(activity.getResources().getColor(R.color.ui_white));
            }
        }
    };

    /**
     * itemsOnClick receives the OK click, and in mode 4 also the delete click. m chooses which
     * hidden section of popup_input_window is made visible.
     */
    public InputPopupWindow(final Activity context,final View.OnClickListener itemsOnClick,final int m)
    {
        activity = context;
        mode = m;
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        contentView = LayoutInflater.from(context).inflate(
                R.layout.popup_input_window, null);
        // A touch that BaseApplication.handleExternalTouch claims is consumed before the popup
        // sees it. Any other touch goes on to normal popup handling, including dismissal on an
        // outside touch.
        this.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BaseApplication app=((BaseApplication)activity.getApplicationContext());
                if( app.handleExternalTouch(event))
                        return true;

                return false;
            }
        });
        // Mode 1: a single password field.
        if(m==1){contentView.findViewById(R.id.password_window).setVisibility(View.VISIBLE);passwordEdit = (EditText) contentView.findViewById(R.id.password_password);}
        // Mode 2: a group name and a share-password field.
        if(m==2){contentView.findViewById(R.id.message_group_window).setVisibility(View.VISIBLE);nameEdit=(EditText) contentView.findViewById(R.id.message_group_name);passwordEdit=(EditText) contentView.findViewById(R.id.message_group_sharepassword);}
        // Mode 3: a single rename field.
        if(m==3){contentView.findViewById(R.id.rename_window).setVisibility(View.VISIBLE);nameEdit=(EditText) contentView.findViewById(R.id.rename);}
        // Mode 4: two safe-password pairs, each entry with its confirmation field, and a delete
        // button wired to the caller's listener.
        if(m==4){contentView.findViewById(R.id.safe_password_window).setVisibility(View.VISIBLE);contentView.findViewById(R.id.btn_delsafe_popwindow).setVisibility(View.VISIBLE);contentView.findViewById(R.id.btn_delsafe_popwindow).setOnClickListener(itemsOnClick);safePassword1 = (EditText)contentView.findViewById(R.id.safe_password1);safePassword2 = (EditText)contentView.findViewById(R.id.resafe_password1);
            safePassword3 = (EditText)contentView.findViewById(R.id.safe_password2);
            safePassword4 = (EditText)contentView.findViewById(R.id.resafe_password2);}
        // Mode 5 binds the type_name widgets and mode 6 binds the matching item_name widgets. Both
        // modes use the same record and play logic and differ only in their view IDs and label
        // prefixes.
        if(m==5){
            contentView.findViewById(R.id.create_soundbook_type_window).setVisibility(View.VISIBLE);
            nameEdit=(EditText) contentView.findViewById(R.id.soundbook_type_name);
            nameEdit.setText(defaultName);
            contentView.findViewById(R.id.type_name_sound_record).setOnClickListener(
                    new View.OnClickListener(){
                        public void onClick(View view) {
                            BaseApplication app=((BaseApplication)activity.getApplicationContext());
                            // Stopping hides the recording image and shows the form again.
                            // Starting does the reverse, and passes that image view to
                            // startRecording together with soundPath.
                            if (recording){
                                app.stopRecorder();
                                recording = false;
                                contentView.findViewById(R.id.type_name_sound_record_imageview).setVisibility(View.GONE);
                                contentView.findViewById(R.id.soundbook_type_ScrollView).setVisibility(View.VISIBLE);
                                Button btn = contentView.findViewById(R.id.type_name_sound_record);
                                btn.setText("录音文件" + "名称声音录音");
                                return;
                            }
                            recording = true;
                            Button btn = contentView.findViewById(R.id.type_name_sound_record);
                            btn.setText("停止录音" );
                            contentView.findViewById(R.id.soundbook_type_ScrollView).setVisibility(View.GONE);
                            contentView.findViewById(R.id.type_name_sound_record_imageview).setVisibility(View.VISIBLE);
                            app.startRecording(soundPath,(ImageView) contentView.findViewById(R.id.type_name_sound_record_imageview));
                            return;
                        }
                    }
                );
            contentView.findViewById(R.id.type_name_sound_play).setOnClickListener(
                    new View.OnClickListener(){
                        public void onClick(View view) {
                            BaseApplication app=((BaseApplication)activity.getApplicationContext());
                            if (playing){
                                app.stopPlayer();
                                playing = false;
                                Button btn = contentView.findViewById(R.id.type_name_sound_play);
                                btn.setText("录音文件" + "名称声音播放");
                                return;
                            }
                            playing = true;
                            Button btn = contentView.findViewById(R.id.type_name_sound_play);
                            btn.setText("停止播放" );
                            // exitTarget must be set before playFile so that BaseApplication can
                            // report back to playHandler when playback ends.
                            BaseApplication.exitTarget = playHandler;
                            app.playFile(soundPath,true);
                            return;
                        }
                    }
            );
        }
        if(m==6){
            contentView.findViewById(R.id.create_soundbook_item_window).setVisibility(View.VISIBLE);
            nameEdit=(EditText) contentView.findViewById(R.id.soundbook_item_name);
            nameEdit.setText(defaultName);
            contentView.findViewById(R.id.item_name_sound_record).setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View view) {
                    BaseApplication app=((BaseApplication)activity.getApplicationContext());
                        if (recording){
                                app.stopRecorder();
                                recording = false;
                                contentView.findViewById(R.id.item_name_sound_record_imageview).setVisibility(View.GONE);
                                contentView.findViewById(R.id.soundbook_item_ScrollView).setVisibility(View.VISIBLE);
                                Button btn = contentView.findViewById(R.id.item_name_sound_record);
                                btn.setText("资料" + "名称声音录音");
                                return;
                        }
                        recording = true;
                        Button btn = contentView.findViewById(R.id.item_name_sound_record);
                        btn.setText("停止录音" );
                        contentView.findViewById(R.id.soundbook_item_ScrollView).setVisibility(View.GONE);
                        contentView.findViewById(R.id.item_name_sound_record_imageview).setVisibility(View.VISIBLE);
                        app.startRecording(soundPath,(ImageView) contentView.findViewById(R.id.item_name_sound_record_imageview));
                        return;
                    }
                }
            );
            contentView.findViewById(R.id.item_name_sound_play).setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View view) {
                        BaseApplication app=((BaseApplication)activity.getApplicationContext());
                        if (playing){
                                app.stopPlayer();
                                playing = false;
                                Button btn = contentView.findViewById(R.id.item_name_sound_play);
                                btn.setText("资料" + "名称声音播放");
                                return;
                        }
                        playing = true;
                        Button btn = contentView.findViewById(R.id.item_name_sound_play);
                        btn.setText("停止播放" );
                        BaseApplication.exitTarget = playHandler;
                        app.playFile(soundPath,true);
                        return;
                    }
                }
            );
        }
        // Present in every mode, so these lookups never depend on m.
        okButton = (Button) contentView.findViewById(R.id.btn_ok_popwindow);
        tipText = (TextView) contentView.findViewById(R.id.tisi);
        // 设置按钮监听
        okButton.setOnClickListener(itemsOnClick);
        // 设置按钮监听
        contentView.findViewById(R.id.btn_cancel_popwindow).setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View view){
                        InputPopupWindow.this.dismiss();
                    }
                }
        );
        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的宽
        //獲取窗體大小
        Window w = context.getWindow();
        Display d = context.getWindowManager().getDefaultDisplay();//为获取屏幕宽、高
        w.getAttributes();//获取对话框当前的参数值
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width is 80 percent of the display width, for example 864 px on a 1080 px wide
        // screen. The height follows the content.
        this.setWidth((int) (d.getWidth() * 0.8));
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(0xFFAAD5D5);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // Closing the popup by any path, whether cancel, outside touch or the caller, stops the
        // recorder and player and detaches playHandler, so no later completion message updates a
        // dismissed view.
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                BaseApplication app=((BaseApplication)activity.getApplicationContext());
                app.stopRecorder();
                app.stopPlayer();
                BaseApplication.exitTarget = null;
                return;
            }});
    }


}

/*
 * Adds to Pay2's screen a small draggable window that is drawn over other apps. It shows payment
 * steps and copies the account, the mailbox and the fee note. onCreate inflates the pay layout,
 * wires a drag listener and five buttons, and shows step one. It adds the window only when overlay
 * permission is granted. onDestroy removes the window only when it is attached. Each listener
 * receives this Pay, and copyTextOf puts the given text on the clipboard and shows it in a centred
 * long toast.
 */
package com.selvolia.accompanyingassistant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.book.db.AlipayClickListener;
import app.book.db.FloatTouchListener;
import app.book.db.PayAddressClickListener;
import app.book.db.ServiceFeeClickListener;
import app.book.db.ShowStepOneListener;
import app.book.db.ShowStepTwoListener;

/**
 * Pay2's screen plus a floating helper window, kept over Alipay while the user pays: it shows the
 * steps and copies the account, the receipt mailbox and the fee note. Android shows such a window
 * only where the user has allowed the app to draw over other apps; elsewhere Pay2's screen stands alone.
 */
public class Pay extends Pay2 {
    public View floatingView;
    public WindowManager windowManager;

    public static void copyTextOf(Pay pay, String text) {
        ClipboardManager clipboard = (ClipboardManager) pay.getSystemService(Context.CLIPBOARD_SERVICE);
        // "acpast" is only the clip's label; the text that gets pasted is text.
        clipboard.setPrimaryClip(ClipData.newPlainText("acpast", text));
        Toast toast = Toast.makeText(pay.getApplicationContext(), "已复制：" + text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.pay, null);
        // TYPE_APPLICATION_OVERLAY places the window above other apps and needs the draw-over-apps
        // permission. FLAG_NOT_FOCUSABLE sends key input to the window behind it, while touches on
        // the helper itself still arrive. WRAP_CONTENT sizes it to the layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y in these params count from the top-left corner; the same
        // params object is handed to FloatTouchListener.
        params.gravity = Gravity.TOP | Gravity.START;
        floatingView.setOnTouchListener(new FloatTouchListener(this, params));
        floatingView.findViewById(R.id.display_step1).setOnClickListener(new ShowStepOneListener(this));
        floatingView.findViewById(R.id.display_step2).setOnClickListener(new ShowStepTwoListener(this));
        floatingView.findViewById(R.id.copy_account).setOnClickListener(new AlipayClickListener(this));
        floatingView.findViewById(R.id.copy_mailbox).setOnClickListener(new PayAddressClickListener(this));
        floatingView.findViewById(R.id.copy_fee).setOnClickListener(new ServiceFeeClickListener(this));
        // Runs the step-one listener once with no view, so the window opens on the first step
        // before any tap.
        new ShowStepOneListener(this).onClick(null);
        // Without permission the view stays inflated but is never added, which is the case
        // onDestroy checks for.
        if (Settings.canDrawOverlays(this)) windowManager.addView(floatingView, params);
    }

    @Override
    public void onDestroy() {
        // WindowManager.removeView fails for a view it never added, so the check covers the case
        // where permission was refused.
        if (floatingView.isAttachedToWindow()) windowManager.removeView(floatingView);
        super.onDestroy();
    }
}

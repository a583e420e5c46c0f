/*
 * Dialog button listener whose click does nothing; the constructor ignores its argument.
 */
package app.book.db;

import android.content.DialogInterface;

import com.selvolia.accompanyingassistant.SoundBookView;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(SoundBookView mLisener) {

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // no op
    }
}

package app.book.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.Date;

/**
 * Notes each ANR broadcast in the private err_log file, which MainActivity uploads on its next
 * start.
 */
public class AnrReceiver extends BroadcastReceiver {
    public final Context context;

    public AnrReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        Context target = context != null ? context : receiverContext;
        try {
            FileOutputStream out = target.openFileOutput("err_log", Context.MODE_APPEND);
            out.write(("ANR " + new Date() + "\n").getBytes());
            out.close();
        } catch (Exception e) {
        }
    }
}

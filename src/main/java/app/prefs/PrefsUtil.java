/*
 * Reads and writes a single key of a named private SharedPreferences file in one call. Every write
 * opens an editor and commits it before returning.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.book.db.AnrReceiver;

/**
 * Private SharedPreferences by file name and key. A missing string reads as "", a missing number
 * as 0.
 */
public class PrefsUtil {
    public static AnrReceiver anrReceiver;

    public static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        return prefs(context, file).getString(key, "");
    }

    public static void putString(Context context, String file, String key, String value) {
        // commit writes on the calling thread and returns only once the value is stored, so a read
        // straight after sees it; putInt, putLong and remove do the same.
        prefs(context, file).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String file, String key) {
        return prefs(context, file).getInt(key, 0);
    }

    public static void putInt(Context context, String file, String key, int value) {
        prefs(context, file).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String file, String key) {
        // An absent key gives 0, the same as a stored 0, so callers cannot tell the two apart.
        return prefs(context, file).getLong(key, 0);
    }

    public static void putLong(Context context, String file, String key, long value) {
        prefs(context, file).edit().putLong(key, value).commit();
    }

    public static void remove(Context context, String file, String key) {
        // After removal, getString for the key returns "" again, which is how the tests check a
        // cleared login.
        prefs(context, file).edit().remove(key).commit();
    }

    /** The phone's id towards the server: the UserFlagCode written on the agreement screen. */
    public static String getImei(Context context) {
        // The value comes from the acpast_cfg file, so this returns "" until that key has been
        // stored.
        return getString(context, "acpast_cfg", "UserFlagCode");
    }
}

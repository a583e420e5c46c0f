// Stand-in for the support library's ActivityCompat, kept under its obfuscated name: a() asks
// for permissions.
package b.e.c;

import android.app.Activity;

public class a_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

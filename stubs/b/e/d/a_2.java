// Stand-in for the support library's ContextCompat, kept under its obfuscated name: a() checks
// one permission.
package b.e.d;

import android.content.Context;

public class a_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

// Stand-in for the support library's activity base, kept under its obfuscated name: a framework
// Activity whose e() hands out the framework FragmentManager.
package b.a.k;

import android.app.Activity;
import android.app.FragmentManager;

public class i extends Activity {
    public FragmentManager e() {
        return getFragmentManager();
    }
}

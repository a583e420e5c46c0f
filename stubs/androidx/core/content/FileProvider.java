// Stand-in for androidx's FileProvider, kept under its obfuscated member names: a() gives the
// path strategy of an authority, whose a(File) turns a file into a content:// URI of it.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static b_2 a(Context context, String authority) {
        return new b_2(authority);
    }

    public static class b_2 {
        public final String authority;

        public b_2(String authority) {
            this.authority = authority;
        }

        public Uri a(File file) {
            return new Uri.Builder().scheme("content").authority(authority)
                    .path(file.getAbsolutePath()).build();
        }
    }
}

// Stand-in for androidx.core's ContextCompat, which no registry reached here serves: only the
// member that the app calls, handed on to the platform.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

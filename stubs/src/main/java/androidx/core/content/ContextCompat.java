/*
 * Stand-in for androidx.core's ContextCompat (its AAR is not served by the registries reached here):
 * the permission check that the library calls.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

/*
 * Stand-in for the core library's context helper under the name the push code uses: its permission check
 * hands on to the platform's Context.checkSelfPermission.
 */
package androidx.core.content;

import android.content.Context;

public class a_2 {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for a permission of this app. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

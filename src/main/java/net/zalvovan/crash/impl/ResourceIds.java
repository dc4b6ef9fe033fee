package net.zalvovan.crash.impl;

import android.content.Context;

/**
 * Looks up the reporter's resources by name in the app's package, so the library needs no R
 * class of its own. 0 means there is no such resource.
 */
class ResourceIds {
    private ResourceIds() {
    }

    private static int lookUp(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static int getLayoutId(Context context, String name) {
        return lookUp(context, name, "layout");
    }

    static int getStringId(Context context, String name) {
        return lookUp(context, name, "string");
    }

    static int getViewId(Context context, String name) {
        return lookUp(context, name, "id");
    }
}

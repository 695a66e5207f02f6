// Stand-in for the component library's context helper: the context that outlives the caller's
// activity.
package utils;

import android.content.Context;

public final class ContextUtils {
    private ContextUtils() {
    }

    /** The application context, or the context itself where it has none (it is the application). */
    public static Context persistent(Context context) {
        Context application = context.getApplicationContext();
        return application != null ? application : context;
    }
}

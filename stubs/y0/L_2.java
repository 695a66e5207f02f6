// Stand-in for androidx.core's ViewCompat class as the webview plugin reads it: its per-view map,
// which callers read only to load the class before they install a listener through D_2.
package y0;

import java.util.WeakHashMap;

public final class L_2 {
    public static final WeakHashMap a = new WeakHashMap();

    private L_2() {
    }
}

// Stand-in for androidx.core's ViewCompat insets helper: installs a window-insets listener on a view.
package y0;

import android.view.View;

public final class D_2 {
    private D_2() {
    }

    /** Sets the listener that the view hands its window insets to, replacing any earlier one. */
    public static void c(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}

package app.insets;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Zeroes the window insets of the types in mask (WindowInsets.Type bits) and lets the view apply
 * the rest as it would without a listener.
 */
public final class MaskedInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int mask;
    public final int kind;

    public MaskedInsetsListener(int mask, int kind) {
        this.mask = mask;
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Insets can be set per type only from API 30 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return view.onApplyWindowInsets(insets);
        }
        WindowInsets masked = new WindowInsets.Builder(insets).setInsets(mask, Insets.NONE).build();
        return view.onApplyWindowInsets(masked);
    }
}

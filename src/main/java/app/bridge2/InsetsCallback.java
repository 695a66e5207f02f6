package app.bridge2;

import android.view.View;
import android.view.WindowInsets;

/** Kind 3: lets the view apply its window insets unchanged, as it would without a listener. */
public final class InsetsCallback implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return view.onApplyWindowInsets(insets);
    }
}

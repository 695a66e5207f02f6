package app.bridge2;

import android.webkit.ValueCallback;

/**
 * variant 0 expects a Boolean value and every other variant expects a String. A value of the other
 * type throws ClassCastException.
 */
public final class ResultCallback implements ValueCallback {
    public final int variant;
    public final s5.l_2 callback;

    public ResultCallback(int variant, s5.l_2 callback) {
        this.variant = variant;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        switch (this.variant) {
            case 0: {
                // Either way, the value is wrapped and passed to the callback exactly once.
                s5.l_2 target = this.callback;
                Boolean value = (Boolean) obj;
                target.a(new e5.h_2(value));
                break;
            }
            default: {
                s5.l_2 target = this.callback;
                String value = (String) obj;
                target.a(new e5.h_2(value));
                break;
            }
        }
    }
}

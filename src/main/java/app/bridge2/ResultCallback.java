/*
 * Adapts a WebView ValueCallback to a Kotlin function: each received value is wrapped as a success
 * result and passed on.
 */
package app.bridge2;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class ResultCallback implements ValueCallback {
    public final int variant;
    public final Function1 callback;

    public ResultCallback(int variant, Function1 callback) {
        this.variant = variant;
        this.callback = callback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        switch (this.variant) {
            // Variant 0 expects a Boolean and any other variant a String; a value of the other
            // type fails the cast.
            case 0: {
                Boolean value = (Boolean) obj;
                this.callback.invoke(PigeonResults.success(value));
                break;
            }
            default: {
                String value = (String) obj;
                this.callback.invoke(PigeonResults.success(value));
                break;
            }
        }
    }
}

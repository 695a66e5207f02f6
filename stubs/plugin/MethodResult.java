// Stand-in for a plugin's wrapped method result: a Result that forwards every answer to its delegate.
package plugin;

import io.flutter.plugin.common.MethodChannel;

/** Forwards success, error and notImplemented to delegate. */
public class MethodResult implements MethodChannel.Result {
    public final MethodChannel.Result delegate;

    public MethodResult(MethodChannel.Result delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
        delegate.success(result);
    }

    @Override
    public void error(String code, String message, Object details) {
        delegate.error(code, message, details);
    }

    @Override
    public void notImplemented() {
        delegate.notImplemented();
    }
}

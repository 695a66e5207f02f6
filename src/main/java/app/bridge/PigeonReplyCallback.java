package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The callback that a pigeon call hands its kotlin.Result to. Kind 8, which the WebViewClient
 * events use, has nothing to do with the result: those events expect no answer.
 */
public final class PigeonReplyCallback implements Function1<Object, Unit> {
    public final int kind;

    public PigeonReplyCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object result) {
        return Unit.INSTANCE;
    }
}

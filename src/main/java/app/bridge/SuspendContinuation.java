package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state of one suspend call on SuspendOwner. savedInt, result and label carry its
 * progress from suspension to resumption.
 */
public final class SuspendContinuation extends ContinuationImpl {
    public int savedInt;
    public Object result;
    public int label;
    public final SuspendOwner owner;

    public SuspendContinuation(SuspendOwner suspendOwner, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = suspendOwner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the call as a resumption.
        this.label |= Integer.MIN_VALUE;
        // owner.resume reads result and label from this object to continue where it stopped.
        return this.owner.resume(this);
    }
}

package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saved state of one suspend call on StateOwner. result holds the value it resumes with and label
 * its progress.
 */
public final class StateContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final StateOwner owner;

    public StateContinuation(StateOwner stateOwner, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = stateOwner;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks the call as a resumption.
        this.label |= Integer.MIN_VALUE;
        // The owner is re-entered with null for its first two arguments and reads its progress
        // from this object.
        return this.owner.resume(null, null, this);
    }
}

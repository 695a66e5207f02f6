package app.bridge;

/** Owner of a suspend call whose progress is saved in a SuspendContinuation. */
public interface SuspendOwner {
    /** Continues the call from the state saved in continuation. */
    Object resume(SuspendContinuation continuation);
}

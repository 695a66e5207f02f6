package app.bridge;

/** Owner of a suspend call whose progress is saved in a StateContinuation. */
public interface StateOwner {
    /** Continues the call; on resumption first and second are null and the state is read from continuation. */
    Object resume(Object first, Object second, StateContinuation continuation);
}

package app.bridge;

import impl.State;

/** The state InstanceProvider starts its components with: nothing held yet. */
public final class DefaultState implements State {
}

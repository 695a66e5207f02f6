package app.bridge;

import java.util.LinkedHashSet;
import java.util.Set;

/** Tracks the animation effects still running in a container; complete drops a finished one. */
public final class EffectControllerHolder {
    public final Set<AnimationEffectHolder> running = new LinkedHashSet<>();

    public void complete(AnimationEffectHolder effect) {
        running.remove(effect);
    }
}

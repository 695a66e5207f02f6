// Stand-in for a camera library's observable source state: observers are kept per lifecycle owner.
package pipeline;

import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The state of a source; observers are registered per lifecycle owner. */
public final class SourceState {
    public final Map<LifecycleOwner, List<Object>> observers = new HashMap<>();

    /** Drops every observer registered for owner. */
    public void removeObservers(LifecycleOwner owner) {
        observers.remove(owner);
    }
}

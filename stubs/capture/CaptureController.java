// Stand-in for a camera library's capture controller: an active flag and the target configs go to.
package capture;

import config.ConfigTarget;

/** Controls one capture target; active tells whether the controller is in use. */
public final class CaptureController {
    public final ConfigTarget target = new ConfigTarget();
    public volatile boolean active;
}

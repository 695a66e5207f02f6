// Stand-in for a camera library's session controller: an active flag and the target configs go to.
package session;

import config.ConfigTarget;

/** Controls one capture session's target; active tells whether the session is in use. */
public final class SessionController {
    public final ConfigTarget target = new ConfigTarget();
    public volatile boolean active;
}

// Stand-in for an audio sink's release listener: told when an audio track has been released.
package events;

/** Told that a released audio track is gone. */
public interface ReleaseListener {
    void onReleased();
}

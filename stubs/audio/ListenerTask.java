// Stand-in for an audio sink's listener runnable: kind 0 tells a release listener that its track is
// released.
package audio;

import events.ReleaseListener;

/** Runs one listener notification; kind 0 is onReleased. */
public final class ListenerTask implements Runnable {
    private final int kind;
    private final ReleaseListener listener;

    public ListenerTask(int kind, ReleaseListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (kind == 0) {
            listener.onReleased();
        }
    }
}

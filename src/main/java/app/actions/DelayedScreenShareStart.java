package app.actions;

import ai.sellevik.app.ScreenShareService;

/**
 * A screen share start held back by the start intent's test delay (kind 27): once the delay has
 * passed, the service goes to the foreground and answers the waiting start result.
 */
public final class DelayedScreenShareStart implements Runnable {
    public final int kind;
    public final ScreenShareService service;

    public DelayedScreenShareStart(int kind, ScreenShareService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        service.startForegroundSafely();
    }
}

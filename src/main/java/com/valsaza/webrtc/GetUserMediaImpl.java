package com.valsaza.webrtc;

/**
 * Media capture entry points shared with the app.
 */
public final class GetUserMediaImpl {
    /**
     * Run on the main thread when the system, not the app, ends a screen capture (the user revoked
     * it, or another projection took over). Set by MainActivity; null when nobody listens.
     */
    public static volatile Runnable onScreenCaptureStoppedBySystem;

    private GetUserMediaImpl() {
    }
}

package app.timers;

import ai.sellevik.app.ScreenShareService;

import android.app.Service;
import android.os.SystemClock;
import android.util.Log;

import com.valsaza.webrtc.ScreenCaptureRegistry;

/**
 * The screen share service's watchdog (kind 15), first run 5 s after onCreate. While a screen
 * capture is live it checks again every 5 s; once none is live and the latest start command is at
 * least 5 s old, the share never began or has ended, so the service stops itself.
 */
public final class ScreenShareWatchdog implements Runnable {
    private static final long INTERVAL_MS = 5000L;

    public final int kind;
    public final ScreenShareService service;

    public ScreenShareWatchdog(int kind, ScreenShareService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        if (service.stopRequested) {
            return;
        }
        if (ScreenCaptureRegistry.liveCount() > 0) {
            service.handler.postDelayed(this, INTERVAL_MS);
            return;
        }
        // A start command since the last check restarts the grace period.
        long sinceStart = SystemClock.elapsedRealtime() - service.startTimeMillis;
        if (sinceStart < INTERVAL_MS) {
            service.handler.postDelayed(this, INTERVAL_MS - sinceStart);
            return;
        }
        service.stopRequested = true;
        Log.w("VzScreenShareSvc", "no live screen capture, stopping service");
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf();
    }
}

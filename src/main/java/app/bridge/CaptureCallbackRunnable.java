package app.bridge;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import impl.Listener;

import capture.CameraListener;

// Kind 0 reports capture start, any other kind readout start.
public final class CaptureCallbackRunnable implements Runnable {
    public final int kind;
    public final Listener callback;
    public final long readoutTimestamp;
    public final CaptureRequest request;
    public final CameraCaptureSession session;
    public final long timestamp;

    /**
     * Kind comes last. The same two timestamps go to whichever callback kind selects.
     */
    public CaptureCallbackRunnable(CameraListener cameraListener, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, long j, long j2, int i) {
        this.kind = i;
        this.callback = cameraListener;
        this.session = cameraCaptureSession;
        this.request = captureRequest;
        this.timestamp = j;
        this.readoutTimestamp = j2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // callback is held as a Listener but was accepted only as a CameraListener, so the casts
        // below always hold. Events go to its wrapped callback.
        switch (this.kind) {
            case 0:
                CameraListener cameraListener = (CameraListener) this.callback;
                cameraListener.callback.onCaptureStarted(this.session, this.request, this.timestamp, this.readoutTimestamp);
                break;
            default:
                CameraListener cameraListener2 = (CameraListener) this.callback;
                cameraListener2.callback.onReadoutStarted(this.session, this.request, this.timestamp, this.readoutTimestamp);
                break;
        }
    }
}

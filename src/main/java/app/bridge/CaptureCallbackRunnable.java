package app.bridge;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import capture.CameraListener;

// Kind 0 reports capture start, any other kind readout start.
public final class CaptureCallbackRunnable implements Runnable {
    public final int kind;
    public final CameraListener callback;
    public final long frameNumber;
    public final CaptureRequest request;
    public final CameraCaptureSession session;
    public final long timestamp;

    /**
     * Kind comes last. The same timestamp and frame number go to whichever callback kind selects.
     */
    public CaptureCallbackRunnable(CameraListener cameraListener, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, long timestamp, long frameNumber, int kind) {
        this.kind = kind;
        this.callback = cameraListener;
        this.session = cameraCaptureSession;
        this.request = captureRequest;
        this.timestamp = timestamp;
        this.frameNumber = frameNumber;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Events go to the listener's wrapped callback.
        switch (this.kind) {
            case 0:
                this.callback.callback.onCaptureStarted(this.session, this.request, this.timestamp, this.frameNumber);
                break;
            default:
                this.callback.callback.onReadoutStarted(this.session, this.request, this.timestamp, this.frameNumber);
                break;
        }
    }
}

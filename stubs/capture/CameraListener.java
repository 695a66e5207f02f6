// Stand-in for a camera library's capture callback wrapper: re-delivers every capture event to the
// wrapped callback on the wrapper's executor.
package capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import app.bridge.CaptureCallbackRunnable;
import app.bridge.DispatchRunnable;

import impl.Listener;

import java.util.concurrent.Executor;

/** Forwards capture events (and outcomes, when the callback is a Listener) through executor. */
public class CameraListener extends CameraCaptureSession.CaptureCallback implements Listener {
    public final CameraCaptureSession.CaptureCallback callback;
    private final Executor executor;

    public CameraListener(Executor executor, CameraCaptureSession.CaptureCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        executor.execute(new CaptureCallbackRunnable(this, session, request, timestamp, frameNumber, 0));
    }

    @Override
    public void onReadoutStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
        executor.execute(new CaptureCallbackRunnable(this, session, request, timestamp, frameNumber, 1));
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        executor.execute(new DispatchRunnable(this, session, request, result, 0));
    }

    @Override
    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
        executor.execute(new DispatchRunnable(this, session, request, failure, 1));
    }

    @Override
    public void complete(Object value) {
        if (callback instanceof Listener) {
            executor.execute(() -> ((Listener) callback).complete(value));
        }
    }

    @Override
    public void fail(Object error) {
        if (callback instanceof Listener) {
            executor.execute(() -> ((Listener) callback).fail(error));
        }
    }
}

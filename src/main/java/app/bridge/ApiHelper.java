/*
 * Gathers static one-line wrappers around Android window-inset, camera2 and media-metrics calls,
 * so callers reach those types through this class alone. Each method forwards its arguments to a
 * single constructor or builder call and returns what that call returns. The class keeps no state,
 * and the methods do not depend on one another or on call order.
 */
package app.bridge;

import android.hardware.camera2.CameraExtensionSession;
import android.hardware.camera2.params.ExtensionSessionConfiguration;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.MultiResolutionStreamInfo;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;
import android.view.RoundedCorner;
import android.view.WindowInsets;


import java.util.ArrayList;
import java.util.concurrent.Executor;

public abstract class ApiHelper {
    /**
     * Each corner is asked for by its RoundedCorner position constant, clockwise from top-left.
     * The result is null when that corner is not rounded or not known.
     */
    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }

    public static PlaybackMetrics.Builder createPlaybackMetricsBuilder() {
        return new PlaybackMetrics.Builder();
    }

    /**
     * The arguments go to the ExtensionSessionConfiguration constructor in the same order: i is
     * the extension type and list the output configurations.
     */
    public static ExtensionSessionConfiguration createExtensionSessionConfig(int i, ArrayList list, Executor executor, CameraExtensionSession.StateCallback stateCallback) {
        return new ExtensionSessionConfiguration(i, list, executor, stateCallback);
    }

    /**
     * The order is swapped here: the caller gives the format first, but the InputConfiguration
     * constructor takes the collection of multi-resolution inputs first and the format second.
     */
    public static InputConfiguration createInputConfig(int i, ArrayList list) {
        return new InputConfiguration(list, i);
    }

    /**
     * i and i2 become the stream width and height, and str the physical camera id.
     */
    public static MultiResolutionStreamInfo createMultiResolutionStreamInfo(int i, int i2, String str) {
        return new MultiResolutionStreamInfo(i, i2, str);
    }

    /**
     * The builder is changed in place and nothing is returned, so the caller must still build the
     * event itself.
     */
    public static void setLanguageRegion(TrackChangeEvent.Builder builder, String str) {
        builder.setLanguageRegion(str);
    }

    public static void setVideoFrameRate(TrackChangeEvent.Builder builder, float f) {
        builder.setVideoFrameRate(f);
    }

    public static void noOp() {
    }
}

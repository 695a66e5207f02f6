/*
 * Immutable background-effect settings; OFF is the shared disabled instance, and active() decides
 * whether segmentation is needed.
 */
package com.valsaza.webrtc.video.bg;

/** Background-effect settings as received from Flutter. */
public final class BgConfig {
    public static final int MODE_OFF = 0;
    public static final int MODE_BLUR = 1;
    public static final int MODE_IMAGE = 2;

    public static final BgConfig OFF = new BgConfig(MODE_OFF, 1, null, false);

    public final int mode;
    public final int level;       // 1 or 2
    public final String imagePath;
    public final boolean eco;

    public BgConfig(int mode, int level, String imagePath, boolean eco) {
        this.mode = mode;
        // Any level other than 2, such as 0 or 5, becomes 1.
        this.level = level == 2 ? 2 : 1;
        this.imagePath = imagePath;
        this.eco = eco;
    }

    public boolean active() {
        // Image mode without a path, or an unknown mode such as 3, counts as inactive.
        return (mode == MODE_BLUR) || (mode == MODE_IMAGE && imagePath != null);
    }
}

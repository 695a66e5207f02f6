/*
 * Replaces the background of each outgoing video frame. onFrame converts the frame to I420,
 * shrinks it in eco mode and copies it into scratch planes. When the engine is idle and the
 * throttle allows, it submits a 256x256 copy for segmentation. It then upscales the engine's
 * latest mask, builds a background from an image or a blur, blends frame and background per pixel,
 * and emits a new buffer with the input's rotation and timestamp. Scratch planes and the upscaled
 * mask persist between frames, keyed by output size and mask sequence. Any failure returns the
 * input frame unchanged.
 */
package com.valsaza.webrtc.video.bg;

import com.valsaza.webrtc.video.LocalVideoTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

final class BgProcessor implements LocalVideoTrack.ExternalVideoFrameProcessing {
  /**
   * Eco mode submits at most once per 90 ms, measured from lastSubmitNs.
   */
  private static final long ECO_MIN_SEG_INTERVAL_NS = 90_000_000L; // ~11 fps
  // Full mode submits to the model whenever the engine is idle.
  private static final long FULL_MIN_SEG_INTERVAL_NS = 0L;
  // Eco mode downscales sources whose long edge exceeds this.
  private static final int ECO_EDGE = 960;

  private final BgManager mgr;

  // Scratch planes, reallocated when the frame size changes.
  private byte[] frameY, frameU, frameV;
  private byte[] composedY, composedU, composedV;
  private byte[] blurredY, blurredU, blurredV;
  private int scratchWidth, scratchHeight;

  /**
   * Reused for every submission; sized for the 256x256 I420 image that onFrame scales down to
   * before each submit.
   */
  private final byte[] segInputY = new byte[256 * 256];
  private final byte[] segInputU = new byte[128 * 128];
  private final byte[] segInputV = new byte[128 * 128];

  /**
   * References only: for the current frame they alias either the manager's image planes or the
   * blurred scratch planes.
   */
  private byte[] backgroundY, backgroundU, backgroundV;
  private long lastSubmitNs = 0L;

  // Cache: fullMask recomputed only when mask or output dims change.
  private byte[] fullMask;
  /**
   * Sequence of the engine mask that fullMask was built from; -1 marks nothing cached.
   */
  private long maskSeq = -1L;
  private int maskW, maskH;

  public BgProcessor(BgManager manager) {
    mgr = manager;
  }

  public void onConfigChanged(BgConfig oldConfig, BgConfig newConfig) {
    // A config change invalidates the cached mask.
    maskSeq = -1L;
    fullMask = null;
  }

  @Override
  public VideoFrame onFrame(VideoFrame frame) {
    BgConfig config = mgr.config();
    // With the feature inactive the frame passes through untouched and nothing is submitted.
    if (!config.active()) {
      return frame;
    }
    BgEngine engine = mgr.engine();
    if (engine == null) {
      return frame;
    }
    // While the engine is failed, every frame reports its code to the manager and passes through
    // unprocessed.
    if (engine.failed()) {
      mgr.reportFailureOnce(engine.failCode());
      return frame;
    }
    long processStartNs = System.nanoTime();
    VideoFrame.Buffer sourceBuffer = frame.getBuffer();
    // Starts null so the finally block skips release when toI420 throws.
    VideoFrame.I420Buffer workBuffer = null;
    try {
      workBuffer = sourceBuffer.toI420();

      int width = workBuffer.getWidth();
      int height = workBuffer.getHeight();
      int outWidth = width, outHeight = height;
      // The cast to long keeps width * 960 from overflowing, and & ~1 keeps both sides even for
      // I420. Example: 1366x768 gives 960 and 737280 / 1366 = 539, rounded down to 538.
      if (config.eco && Math.max(width, height) > ECO_EDGE) {
        int longEdge = Math.max(width, height);
        outWidth = (int) ((long) width * ECO_EDGE / longEdge) & ~1;
        outHeight = (int) ((long) height * ECO_EDGE / longEdge) & ~1;
      }
      if (outWidth != width || outHeight != height) {
        // Downscale to the eco size; the scaled copy replaces the work buffer.
        VideoFrame.Buffer scaledBuffer =
            workBuffer.cropAndScale(0, 0, width, height, outWidth, outHeight);
        VideoFrame.I420Buffer scaled = scaledBuffer.toI420();
        // The intermediate buffer and the full-size conversion are released here; the scaled copy
        // is released by the finally block.
        scaledBuffer.release();
        workBuffer.release();
        workBuffer = scaled;
        width = outWidth;
        height = outHeight;
      }
      // Pixels are never rotated here; the rotation goes to the model and back out on the result
      // frame.
      int rotation = frame.getRotation();

      // Must precede readI420, which writes width * height luma bytes and rounded-up chroma into
      // these arrays.
      ensureScratch(width, height);
      // Single copy: source straight into persistent frame planes.
      readI420(workBuffer, frameY, frameU, frameV);

      long now = System.nanoTime();
      long minSegInterval = config.eco ? ECO_MIN_SEG_INTERVAL_NS : FULL_MIN_SEG_INTERVAL_NS;
      // With the full-mode interval of 0, every frame that finds the engine idle is submitted.
      if (engine.idle() && now - lastSubmitNs >= minSegInterval) {
        // Model input scaled to 256x256; the frame rotation is passed along.
        VideoFrame.Buffer cropped = workBuffer.cropAndScale(0, 0, width, height, BgEngine.N, BgEngine.N);
        VideoFrame.I420Buffer small = cropped.toI420();
        readI420(small, segInputY, segInputU, segInputV);
        small.release();
        cropped.release();
        engine.submit(segInputY, segInputU, segInputV, rotation);
        lastSubmitNs = now;
      }

      BgEngine.Mask mask = engine.latest();
      // Upscale again on a new mask or when the output size changed, for example when eco mode
      // toggles between 1920x1080 and 960x540.
      if (mask != null && (mask.seq != maskSeq || maskW != width || maskH != height)) {
        fullMask = upscaleMask(mask.data, width, height);
        maskSeq = mask.seq;
        maskW = width;
        maskH = height;
      }
      // Null when the engine has no mask yet or fullMask was cleared; compose then outputs the
      // background alone.
      byte[] activeMask =
          (mask != null && fullMask != null && maskW == width && maskH == height) ? fullMask : null;

      // Image mode takes planes sized and rotated by the manager; other modes blur the current
      // frame, with level 2 selecting the heavier blur.
      if (config.mode == BgConfig.MODE_IMAGE) {
        BgManager.ImagePlanes background =
            mgr.imageBackground(config.imagePath, width, height, rotation);
        backgroundY = background.y;
        backgroundU = background.u;
        backgroundV = background.v;
      } else {
        blurBackground(workBuffer, width, height, config.level == 2);
        backgroundY = blurredY;
        backgroundU = blurredU;
        backgroundV = blurredV;
      }

      // Chroma dimensions round up, as in I420: a height of 539 gives 270 chroma rows.
      int chromaWidth = (width + 1) / 2;
      int chromaHeight = (height + 1) / 2;
      compose(activeMask, width, height, chromaWidth, chromaHeight);

      // The composed planes are overwritten by the next call, so each frame gets its own allocated
      // buffer.
      JavaI420Buffer out = JavaI420Buffer.allocate(width, height);
      putPlane(out.getDataY(), out.getStrideY(), composedY, width, height);
      putPlane(out.getDataU(), out.getStrideU(), composedU, chromaWidth, chromaHeight);
      putPlane(out.getDataV(), out.getStrideV(), composedV, chromaWidth, chromaHeight);
      VideoFrame result = new VideoFrame(out, rotation, frame.getTimestampNs());
      double elapsedMs = (System.nanoTime() - processStartNs) / 1e6;
      // The timing covers conversion, scaling, submission, blur and blending.
      mgr.recordFrame(elapsedMs, frame.getTimestampNs(), width, height);
      return result;
    } catch (Throwable processError) {
      mgr.reportFailureOnce(SegGuard.E_RUN + ":" + processError.getClass().getSimpleName());
      return frame;
    } finally {
      if (workBuffer != null) {
        workBuffer.release();
      }
    }
  }

  /**
   * Blurs cheaply by shrinking, box-blurring the small copy and scaling it back, leaving the
   * result in blurredY/U/V. Example: 960x540 heavy uses divisor 12 for 80x44 (45 rounded to even)
   * and radius 3; light uses 192x108 and radius 2.
   */
  private void blurBackground(
      VideoFrame.I420Buffer source, int width, int height, boolean heavy) {
    int divisor = heavy ? 12 : 5;
    int radius = heavy ? 3 : 2;
    // The floor of 8 keeps tiny frames from producing an empty plane.
    int lowWidth = Math.max(8, (width / divisor) & ~1);
    int lowHeight = Math.max(8, (height / divisor) & ~1);
    VideoFrame.Buffer scaledBuffer =
        source.cropAndScale(0, 0, width, height, lowWidth, lowHeight);
    VideoFrame.I420Buffer low = scaledBuffer.toI420();
    int lowChromaWidth = (lowWidth + 1) / 2, lowChromaHeight = (lowHeight + 1) / 2;
    byte[] yLow = new byte[lowWidth * lowHeight];
    byte[] uLow = new byte[lowChromaWidth * lowChromaHeight];
    byte[] vLow = new byte[lowChromaWidth * lowChromaHeight];
    readI420(low, yLow, uLow, vLow);
    low.release();
    scaledBuffer.release();

    boxBlur(yLow, lowWidth, lowHeight, radius);
    // Chroma planes are half size, so they get a radius one smaller, but at least 1.
    boxBlur(uLow, lowChromaWidth, lowChromaHeight, Math.max(1, radius - 1));
    boxBlur(vLow, lowChromaWidth, lowChromaHeight, Math.max(1, radius - 1));

    JavaI420Buffer blurredLow = JavaI420Buffer.allocate(lowWidth, lowHeight);
    putPlane(blurredLow.getDataY(), blurredLow.getStrideY(), yLow, lowWidth, lowHeight);
    putPlane(blurredLow.getDataU(), blurredLow.getStrideU(), uLow, lowChromaWidth, lowChromaHeight);
    putPlane(blurredLow.getDataV(), blurredLow.getStrideV(), vLow, lowChromaWidth, lowChromaHeight);
    // Scaling back up from the low resolution adds its own smoothing; the result fills the scratch
    // planes sized by ensureScratch.
    scaledBuffer = blurredLow.cropAndScale(0, 0, lowWidth, lowHeight, width, height);
    VideoFrame.I420Buffer up = scaledBuffer.toI420();
    readI420(up, blurredY, blurredU, blurredV);
    up.release();
    scaledBuffer.release();
    blurredLow.release();
  }

  /**
   * Horizontal pass into temp, then vertical pass back into plane. Each row starts with the sum of
   * the 2r+1 clamped neighbours of x = 0, then slides by adding the pixel entering at x + r + 1
   * and removing the one leaving at x - r. Example with r = 2: x = 0 averages p0, p0, p0, p1, p2.
   * The division truncates.
   */
  private static void boxBlur(byte[] plane, int width, int height, int radius) {
    // Separable running-sum box blur with clamped edges.
    byte[] temp = new byte[plane.length];
    int kernelWidth = radius * 2 + 1;
    for (int y = 0; y < height; y++) {
      int row = y * width, sum = 0;
      for (int x = -radius; x <= radius; x++) {
        sum += plane[row + clamp(x, 0, width - 1)] & 0xff;
      }
      for (int x = 0; x < width; x++) {
        temp[row + x] = (byte) (sum / kernelWidth);
        sum += (plane[row + clamp(x + radius + 1, 0, width - 1)] & 0xff)
            - (plane[row + clamp(x - radius, 0, width - 1)] & 0xff);
      }
    }
    for (int x = 0; x < width; x++) {
      int sum = 0;
      for (int y = -radius; y <= radius; y++) {
        sum += temp[clamp(y, 0, height - 1) * width + x] & 0xff;
      }
      for (int y = 0; y < height; y++) {
        plane[y * width + x] = (byte) (sum / kernelWidth);
        sum += (temp[clamp(y + radius + 1, 0, height - 1) * width + x] & 0xff)
            - (temp[clamp(y - radius, 0, height - 1) * width + x] & 0xff);
      }
    }
  }

  private static int clamp(int v, int min, int max) {
    // Returns min when v is below it, otherwise v capped at max.
    return v < min ? min : Math.min(v, max);
  }

  /**
   * Writes composedY/U/V from frameY/U/V and the background planes; a non-null mask must hold
   * width * height bytes.
   */
  private void compose(
      byte[] mask, int width, int height, int chromaWidth, int chromaHeight) {
    if (mask == null) {
      // No mask yet: output the background layer only.
      System.arraycopy(backgroundY, 0, composedY, 0, width * height);
      System.arraycopy(backgroundU, 0, composedU, 0, chromaWidth * chromaHeight);
      System.arraycopy(backgroundV, 0, composedV, 0, chromaWidth * chromaHeight);
      return;
    }
    int pixels = width * height;
    for (int i = 0; i < pixels; i++) {
      int alpha = mask[i] & 0xff;
      if (alpha == 255) {
        composedY[i] = frameY[i];
      } else if (alpha == 0) {
        composedY[i] = backgroundY[i];
      } else {
        // Example: alpha 128 gives scale 129, so blending luma 200 over 100 yields (200*129 +
        // 100*127) >> 8 = 150.
        int scale = alpha + (alpha >> 7); // 0..256 fixed-point
        composedY[i] =
            (byte)
                (((frameY[i] & 0xff) * scale + (backgroundY[i] & 0xff) * (256 - scale)) >> 8);
      }
    }
    // Chroma at half res, taking the mask at the chroma site.
    for (int cy = 0; cy < chromaHeight; cy++) {
      // Each chroma sample uses the mask at the top-left luma pixel of its 2x2 block; the min
      // guards odd sizes.
      int y = Math.min(height - 1, cy * 2);
      int row = y * width;
      for (int cx = 0; cx < chromaWidth; cx++) {
        int x = Math.min(width - 1, cx * 2);
        int alpha = mask[row + x] & 0xff;
        int index = cy * chromaWidth + cx;
        if (alpha == 255) {
          composedU[index] = frameU[index];
          composedV[index] = frameV[index];
        } else if (alpha == 0) {
          composedU[index] = backgroundU[index];
          composedV[index] = backgroundV[index];
        } else {
          int scale = alpha + (alpha >> 7);
          composedU[index] =
              (byte)
                  (((frameU[index] & 0xff) * scale + (backgroundU[index] & 0xff) * (256 - scale))
                      >> 8);
          composedV[index] =
              (byte)
                  (((frameV[index] & 0xff) * scale + (backgroundV[index] & 0xff) * (256 - scale))
                      >> 8);
        }
      }
    }
  }

  /**
   * The mask goes into the Y plane of an N x N buffer so the library scaler can resize it; U and V
   * are left as allocated and ignored. fullMask is overwritten in place when its length already
   * fits.
   */
  private byte[] upscaleMask(byte[] low, int width, int height) {
    // 256x256 mask -> output dims, scaled as the Y plane of an I420 buffer.
    JavaI420Buffer lowBuffer = JavaI420Buffer.allocate(BgEngine.N, BgEngine.N);
    putPlane(lowBuffer.getDataY(), lowBuffer.getStrideY(), low, BgEngine.N, BgEngine.N);
    VideoFrame.Buffer scaledSource =
        lowBuffer.cropAndScale(0, 0, BgEngine.N, BgEngine.N, width, height);
    VideoFrame.I420Buffer scaled = scaledSource.toI420();
    byte[] out =
        fullMask != null && fullMask.length == width * height
            ? fullMask
            : new byte[width * height];
    readPlane(scaled.getDataY(), scaled.getStrideY(), out, width, height);
    scaled.release();
    scaledSource.release();
    lowBuffer.release();
    return out;
  }

  /**
   * Reallocates all nine scratch planes only when the size changes; resetting maskSeq forces the
   * next mask to be upscaled for the new size.
   */
  private void ensureScratch(int width, int height) {
    if (frameY != null && scratchWidth == width && scratchHeight == height) {
      return;
    }
    scratchWidth = width;
    scratchHeight = height;
    int chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
    frameY = new byte[width * height];
    frameU = new byte[chromaWidth * chromaHeight];
    frameV = new byte[chromaWidth * chromaHeight];
    composedY = new byte[width * height];
    composedU = new byte[chromaWidth * chromaHeight];
    composedV = new byte[chromaWidth * chromaHeight];
    blurredY = new byte[width * height];
    blurredU = new byte[chromaWidth * chromaHeight];
    blurredV = new byte[chromaWidth * chromaHeight];
    maskSeq = -1L;
  }

  /**
   * Destination arrays must hold at least width * height luma bytes and the rounded-up chroma
   * size.
   */
  private static void readI420(
      VideoFrame.I420Buffer buffer, byte[] y, byte[] u, byte[] v) {
    int width = buffer.getWidth();
    int height = buffer.getHeight();
    readPlane(buffer.getDataY(), buffer.getStrideY(), y, width, height);
    readPlane(
        buffer.getDataU(), buffer.getStrideU(), u, (width + 1) / 2, (height + 1) / 2);
    readPlane(
        buffer.getDataV(), buffer.getStrideV(), v, (width + 1) / 2, (height + 1) / 2);
  }

  private static void readPlane(ByteBuffer src, int stride, byte[] dst, int width, int height) {
    // Duplicate so reading never moves the source buffer's position; each row is positioned by
    // stride to skip padding and packed tightly into dst.
    ByteBuffer plane = src.duplicate();
    for (int y = 0; y < height; y++) {
      ((Buffer) plane).position(y * stride);
      plane.get(dst, y * width, width);
    }
  }

  private static void putPlane(ByteBuffer dst, int stride, byte[] src, int width, int height) {
    // When rows have no padding the whole plane goes in with one bulk put; otherwise each row is
    // placed at its stride offset.
    if (stride == width) {
      dst.put(src, 0, width * height);
    } else {
      for (int y = 0; y < height; y++) {
        ((Buffer) dst).position(y * stride);
        dst.put(src, y * width, width);
      }
    }
  }
}

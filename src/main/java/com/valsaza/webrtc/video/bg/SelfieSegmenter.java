/*
 * Runs a TensorFlow Lite model as a SegGuard.Seg. The constructor memory-maps the model from the
 * app's assets, builds an interpreter in normal or single-threaded unaccelerated mode, and rejects
 * any model whose tensors are not 256x256. run converts packed 256x256 I420 planes to normalized
 * RGB floats, reading them through the given rotation. It then runs the model and copies one float
 * per pixel into the caller's array.
 */
package com.valsaza.webrtc.video.bg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;

final class SelfieSegmenter implements SegGuard.Seg {
  private static final String MODEL = "vz_selfie_segmenter.tflite";
  static final int SIZE = 256;

  private final Interpreter interpreter;
  /**
   * 4 bytes per float times 256 x 256 pixels x 3 channels is 786432 bytes; direct and in native
   * order for the interpreter.
   */
  private final ByteBuffer input =
      ByteBuffer.allocateDirect(4 * SIZE * SIZE * 3).order(ByteOrder.nativeOrder());
  /**
   * Room for one float per pixel, 262144 bytes.
   */
  private final ByteBuffer output =
      ByteBuffer.allocateDirect(4 * SIZE * SIZE).order(ByteOrder.nativeOrder());

  /**
   * @param safeInterpreter conservative mode: a single thread with
   *     acceleration turned off.
   */
  public SelfieSegmenter(Context context, int cpuThreads, boolean safeInterpreter)
      throws IOException {
    MappedByteBuffer model;
    try (AssetFileDescriptor fd = context.getAssets().openFd(MODEL);
        FileInputStream stream = new FileInputStream(fd.getFileDescriptor());
        FileChannel channel = stream.getChannel()) {
      // Maps only the asset's byte range; the mapping stays valid after the try block closes the
      // channel.
      model = channel.map(FileChannel.MapMode.READ_ONLY, fd.getStartOffset(),
          fd.getDeclaredLength());
    }
    Interpreter.Options options = new Interpreter.Options(7);
    if (safeInterpreter) {
      options.useAcceleration = false;
      options.numThreads = 1;
    } else {
      options.numThreads = cpuThreads;
    }
    interpreter = new Interpreter(model, options);
    int[] inputShape = interpreter.getInputTensor(0).shape();
    int[] outputShape = interpreter.getOutputTensor(0).shape();
    // Input must be 4-D with 256x256x3 in its last three dimensions, and output at least 3-D with
    // 256x256 in dimensions 1 and 2; the interpreter is closed before throwing because no caller
    // holds it yet.
    if (inputShape.length != 4 || inputShape[1] != SIZE || inputShape[2] != SIZE
        || inputShape[3] != 3 || outputShape.length < 3 || outputShape[1] != SIZE
        || outputShape[2] != SIZE) {
      interpreter.close();
      throw new IOException("unexpected model shape");
    }
  }

  /**
   * @param rotation  0/90/180/270: how model coordinates map to the source
   *     planes.
   * @param maskOut   receives SIZE*SIZE floats of model output
   */
  @Override
  public void run(byte[] yPlane, byte[] uPlane, byte[] vPlane, int rotation, float[] maskOut) {
    ((Buffer) input).rewind();
    // Row-major over model pixels, writing R, G, B in order to match the input tensor's last
    // dimension of 3.
    for (int y = 0; y < SIZE; y++) {
      for (int x = 0; x < SIZE; x++) {
        // Model-frame (x,y) -> source-frame coordinate.
        int fullX = x, fullY = y;
        // Example at 90: model (0, 10) reads source (10, 255). Values other than 90, 180 and 270
        // read unrotated.
        switch (rotation) {
          case 90:
            fullX = y;
            fullY = (SIZE - 1) - x;
            break;
          case 180:
            fullX = (SIZE - 1) - x;
            fullY = (SIZE - 1) - y;
            break;
          case 270:
            fullX = (SIZE - 1) - y;
            fullY = x;
            break;
          default:
            break;
        }
        // The planes are indexed as packed: luma stride SIZE and chroma stride SIZE/2.
        int Y = (yPlane[fullY * SIZE + fullX] & 0xff) - 16;
        int chromaIndex = (fullY >> 1) * (SIZE >> 1) + (fullX >> 1);
        int U = (uPlane[chromaIndex] & 0xff) - 128;
        int V = (vPlane[chromaIndex] & 0xff) - 128;
        if (Y < 0) Y = 0;
        // Integer BT.601 limited-range conversion scaled by 256; Y=235 with neutral chroma gives
        // (298*219 + 128) >> 8 = 255.
        int red = (298 * Y + 409 * V + 128) >> 8;
        int green = (298 * Y - 100 * U - 208 * V + 128) >> 8;
        int blue = (298 * Y + 516 * U + 128) >> 8;
        input.putFloat(clamp(red) * (1f / 255f));
        input.putFloat(clamp(green) * (1f / 255f));
        input.putFloat(clamp(blue) * (1f / 255f));
      }
    }
    ((Buffer) output).rewind();
    // Output is rewound before and after the run so the copy reads from its start.
    interpreter.run(input, output);
    ((Buffer) output).rewind();
    // Copies exactly SIZE*SIZE floats into maskOut, which must be at least that long.
    output.asFloatBuffer().get(maskOut, 0, SIZE * SIZE);
  }

  private static int clamp(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  @Override
  public void close() throws IOException {
    interpreter.close();
  }
}

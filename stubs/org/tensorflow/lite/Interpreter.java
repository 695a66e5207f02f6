// Stand-in for TensorFlow Lite's Interpreter: runs a plain-text model of per-pixel operations
// (1x1 convolution and logistic) over float32 NHWC tensors, in Java. Model file format, one line
// each: "input <dims>", "output <dims>", then the operations in order:
// "conv1x1 <outC*inC weights, row per output> <outC biases>" and "logistic".
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Loads a model and runs it on float32 ByteBuffers, one pixel's channel vector at a time. */
public final class Interpreter implements AutoCloseable {
    /** Settings an interpreter is built with; the Java stand-in runs on the calling thread. */
    public static class Options {
        /** Worker threads, -1 for the runtime's choice. */
        public int numThreads = -1;
        /** Whether delegates or accelerated kernels may be used. */
        public boolean useAcceleration = true;

        /** The files build it with 7; the stand-in takes every setting from the fields above. */
        public Options(int defaults) {}
    }

    private final Tensor input;
    private final Tensor output;
    /** Per operation: weights [out][in] and bias [out] of a 1x1 convolution, or null for logistic. */
    private final List<float[][]> ops = new ArrayList<>();
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.limit()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = model.get(i);
        }
        int[] inShape = null, outShape = null;
        int channels = 0;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "":
                    break;
                case "input":
                    inShape = ints(f);
                    channels = channels(inShape);
                    break;
                case "output":
                    outShape = ints(f);
                    break;
                case "logistic":
                    ops.add(null);
                    break;
                case "conv1x1":
                    float[][] op = conv(f, channels);
                    ops.add(op);
                    channels = op.length - 1;
                    break;
                default:
                    throw new IllegalArgumentException("unsupported operation " + f[0]);
            }
        }
        if (inShape == null || outShape == null) {
            throw new IllegalArgumentException("model names no input or output");
        }
        input = new Tensor(inShape);
        output = new Tensor(outShape);
    }

    public Tensor getInputTensor(int index) {
        return input;
    }

    public Tensor getOutputTensor(int index) {
        return output;
    }

    /** Reads the input from index 0 of the buffer and writes the output from index 0. */
    public void run(Object in, Object out) {
        if (closed) {
            throw new IllegalStateException("interpreter closed");
        }
        ByteBuffer src = (ByteBuffer) in;
        ByteBuffer dst = (ByteBuffer) out;
        int inC = channels(input.shape());
        int outC = channels(output.shape());
        int pixels = 1;
        for (int dim : input.shape()) {
            pixels *= dim;
        }
        pixels /= inC;
        for (int p = 0; p < pixels; p++) {
            float[] v = new float[inC];
            for (int c = 0; c < inC; c++) {
                v[c] = src.getFloat((p * inC + c) * 4);
            }
            for (float[][] op : ops) {
                v = op == null ? logistic(v) : conv(op, v);
            }
            if (v.length != outC) {
                throw new IllegalArgumentException("model yields " + v.length + " channels");
            }
            for (int c = 0; c < outC; c++) {
                dst.putFloat((p * outC + c) * 4, v[c]);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private static int[] ints(String[] fields) {
        int[] values = new int[fields.length - 1];
        for (int i = 1; i < fields.length; i++) {
            values[i - 1] = Integer.parseInt(fields[i]);
        }
        return values;
    }

    private static int channels(int[] shape) {
        return shape[shape.length - 1];
    }

    /** Rows 0..outC-1 hold the weights; the last row holds the biases. */
    private static float[][] conv(String[] fields, int inC) {
        int outC = (fields.length - 1) / (inC + 1);
        float[][] op = new float[outC + 1][];
        for (int o = 0; o <= outC; o++) {
            int width = o < outC ? inC : outC;
            op[o] = new float[width];
            for (int i = 0; i < width; i++) {
                op[o][i] = Float.parseFloat(fields[1 + o * inC + i]);
            }
        }
        return op;
    }

    private static float[] conv(float[][] op, float[] v) {
        int outC = op.length - 1;
        float[] r = new float[outC];
        for (int o = 0; o < outC; o++) {
            float sum = op[outC][o];
            for (int i = 0; i < v.length; i++) {
                sum += op[o][i] * v[i];
            }
            r[o] = sum;
        }
        return r;
    }

    private static float[] logistic(float[] v) {
        float[] r = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (float) (1 / (1 + Math.exp(-v[i])));
        }
        return r;
    }
}

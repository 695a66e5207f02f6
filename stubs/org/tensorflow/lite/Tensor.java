// Stand-in for TensorFlow Lite's Tensor: the shape of a model input or output.
package org.tensorflow.lite;

/** A model tensor as far as callers look at it: its shape. */
public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}

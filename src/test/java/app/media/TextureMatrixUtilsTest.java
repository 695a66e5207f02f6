/*
 * Checks TextureMatrixUtils by applying its matrices to texture coordinates with
 * android.opengl.Matrix. Both the flip and the 90° rotation must pivot on the centre (0.5, 0.5).
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextureMatrixUtilsTest {
    /**
     * Treats (u, v) as a point with w = 1, so the matrix's translation column applies, and keeps
     * only x and y.
     */
    private static float[] apply(float[] matrix, float u, float v) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix, 0, new float[] {u, v, 0, 1}, 0);
        return new float[] {out[0], out[1]};
    }

    @Test
    public void flipAndRotationPivotOnTheTextureCenter() {
        float[] flip = new float[16];
        Matrix.setIdentityM(flip, 0);
        TextureMatrixUtils.flipVertical(flip);
        // The vertical flip maps v to 1 − v: 0.25 becomes 0.75, and 0 becomes 1.
        assertArrayEquals(new float[] {0.3f, 0.75f}, apply(flip, 0.3f, 0.25f), 1e-5f);
        assertArrayEquals(new float[] {0f, 1f}, apply(flip, 0f, 0f), 1e-5f);

        float[] turn = new float[16];
        Matrix.setIdentityM(turn, 0);
        TextureMatrixUtils.rotateTexture(turn, 90);
        assertArrayEquals(new float[] {0.5f, 0.5f}, apply(turn, 0.5f, 0.5f), 1e-5f);
        // After a 90° turn the centre stays put, while (1, 0.5) moves to (0.5, 1).
        assertArrayEquals(new float[] {0.5f, 1f}, apply(turn, 1f, 0.5f), 1e-5f);
    }
}

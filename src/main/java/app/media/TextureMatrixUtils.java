package app.media;

import android.opengl.Matrix;

/**
 * Helpers for 4x4 {@code GL_TEXTURE} matrices as used with {@link android.opengl.Matrix}.
 * The matrix remaps texture sample coordinates (0..1).
 */
public abstract class TextureMatrixUtils {

	/**
	 * Rotate a {@code GL_TEXTURE} matrix by {@code degrees} about the texture center
	 * {@code (0.5, 0.5)}.
	 */
	public static void rotateTexture(float[] matrix4x4, float degrees) {
		// Each call post-multiplies, so coordinates are moved to the origin first, then rotated,
		// then moved back.
		Matrix.translateM(matrix4x4, 0, 0.5f, 0.5f, 0);
		Matrix.rotateM(matrix4x4, 0, degrees, 0, 0, 1.0f);
		Matrix.translateM(matrix4x4, 0, -0.5f, -0.5f, 0);
	}

	/**
	 * Vertically flip a {@code GL_TEXTURE} matrix (v' = 1 - v), pivoting on v = 0.5.
	 */
	public static void flipVertical(float[] matrix4x4) {
		Matrix.translateM(matrix4x4, 0, 0, 0.5f, 0);
		Matrix.scaleM(matrix4x4, 0, 1.0f, -1.0f, 1.0f);
		// For example, v = 0 maps to 1, v = 0.25 maps to 0.75, and u is unchanged.
		Matrix.translateM(matrix4x4, 0, -0.0f, -0.5f, 0);
	}
}

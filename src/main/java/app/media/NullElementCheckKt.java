/*
 * Throws NullPointerException naming the first null index below count; slots at or past count are
 * not checked.
 */
package app.media;

public abstract class NullElementCheckKt {
    public static void checkNoNullElements(Object[] array, int count) {
        for (int index = 0; index < count; ++index) {
            if (array[index] == null) {
                throw new NullPointerException("at index " + index);
            }
        }
    }
}

package app.media;

import kotlin.ranges.IntRange;

public abstract class RadixCheckKt {
    public static void checkRadix(int radix) {
        // Accepts 2 through 36 inclusive, the range Character.digit supports.
        if (2 <= radix && radix < 37) {
            return;
        }
        throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
    }
}

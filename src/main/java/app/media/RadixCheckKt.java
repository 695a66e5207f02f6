/*
 * Accepts a radix from Character.MIN_RADIX to MAX_RADIX inclusive (2..36); any other value throws
 * IllegalArgumentException whose message prints that range as a Kotlin IntRange.
 */
package app.media;

import kotlin.ranges.IntRange;

public abstract class RadixCheckKt {
    public static void checkRadix(int radix) {
        if (Character.MIN_RADIX <= radix && radix <= Character.MAX_RADIX) {
            return;
        }
        throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(Character.MIN_RADIX, Character.MAX_RADIX));
    }
}

/*
 * Lists three mixed content modes whose raw ints follow declaration order, read through getRaw:
 * ALWAYS_ALLOW 0, COMPATIBILITY_MODE 1, NEVER_ALLOW 2.
 */
package app.bridge2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MixedContentMode {
    ALWAYS_ALLOW(0),
    COMPATIBILITY_MODE(1),
    NEVER_ALLOW(2);

    public static final MixedContentModeCompanion Companion = new MixedContentModeCompanion();
    private final int raw;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    MixedContentMode(int i) {
        this.raw = i;
    }

    public final int getRaw() {
        return this.raw;
    }
}

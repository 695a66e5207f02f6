/*
 * Lists over-scroll modes with raw ints 0 to 3 in declaration order, ending with UNKNOWN as 3;
 * getRaw returns the stored value.
 */
package app.bridge2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OverScrollMode {
    ALWAYS(0),
    IF_CONTENT_SCROLLS(1),
    NEVER(2),
    UNKNOWN(3);

    public static final OverScrollModeCompanion Companion = new OverScrollModeCompanion();
    private final int raw;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    OverScrollMode(int i) {
        this.raw = i;
    }

    public final int getRaw() {
        return this.raw;
    }
}

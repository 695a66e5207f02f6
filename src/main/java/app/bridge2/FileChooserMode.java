/*
 * Lists file chooser modes, each carrying a raw int equal to its declaration index, from OPEN as 0
 * to UNKNOWN as 3.
 */
package app.bridge2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FileChooserMode {
    OPEN(0),
    OPEN_MULTIPLE(1),
    SAVE(2),
    UNKNOWN(3);

    public static final FileChooserModeCompanion Companion = new FileChooserModeCompanion();
    private final int raw;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    FileChooserMode(int i) {
        this.raw = i;
    }

    public final int getRaw() {
        return this.raw;
    }
}

/*
 * Lists log levels with raw ints 0 to 5 in declaration order, DEBUG first and UNKNOWN last, read
 * back through getRaw.
 */
package app.bridge2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LogLevel {
    DEBUG(0),
    ERROR(1),
    LOG(2),
    TIP(3),
    WARNING(4),
    UNKNOWN(5);

    public static final LogLevelCompanion Companion = new LogLevelCompanion();
    private final int raw;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    LogLevel(int i) {
        this.raw = i;
    }

    public final int getRaw() {
        return this.raw;
    }
}

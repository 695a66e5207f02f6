package app.bridge2;

/**
 * raw is set explicitly, so reordering the constants changes ordinal() but not getRaw().
 */
public enum LogLevel {
    DEBUG(0),
    ERROR(1),
    LOG(2),
    TIP(3),
    WARNING(4),
    UNKNOWN(5);

    public static final LogLevelCompanion Companion = new LogLevelCompanion();
    private final int raw;

    private static final l5.a_2 $ENTRIES = new l5.b_2(values());

    LogLevel(int i) {
        this.raw = i;
    }

    public final int getRaw() {
        return this.raw;
    }
}

package app.channel;

import app.logging.LogSink;

/** Log of the network supplement (tag VzNetFixup). */
public final class NetLog {
    /** Keeps the recent lines and writes each to logcat. */
    public static final LogSink sink = new LogSink("VzNetFixup", 100);

    private NetLog() {}

    public static void log(String message) {
        sink.log(message);
    }
}

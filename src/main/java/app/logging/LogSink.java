package app.logging;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Writes lines to logcat under one tag and keeps the most recent ones. */
public final class LogSink {
    public final String tag;
    private final int capacity;
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public LogSink(String tag, int capacity) {
        this.tag = tag;
        this.capacity = capacity;
    }

    public synchronized void log(String line) {
        Log.d(tag, line);
        if (lines.size() == capacity) lines.removeFirst();
        lines.addLast(line);
    }

    /** The kept lines, oldest first. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }
}

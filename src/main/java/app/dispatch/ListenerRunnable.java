package app.dispatch;

import app.channel.SessionStatusReceiver;

import io.flutter.plugin.common.EventChannel;

/** Deferred listener call; kind selects which one. */
public final class ListenerRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public ListenerRunnable(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                // Network-type stream: the list goes to the listener, if one is still there.
                EventChannel.EventSink sink = (EventChannel.EventSink) ((SessionStatusReceiver) target).eventSink;
                if (sink != null) sink.success(value);
                break;
            }
        }
    }
}

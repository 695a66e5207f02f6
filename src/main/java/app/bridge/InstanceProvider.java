/*
 * Supplies the default config and a new DefaultState to whatever uses it as a ComponentFactory. It
 * also hands out the one DisplayTracker kept in DisplayTracker.instance.
 */
package app.bridge;

import android.content.Context;

import impl.ComponentFactory;
import impl.Config;
import impl.Configs;
import impl.State;

import utils.ContextUtils;

import kotlin.jvm.internal.Intrinsics;

public final class InstanceProvider implements ComponentFactory {
    @Override // impl.ComponentFactory
    public Config buildConfig() {
        return Configs.defaultConfig();
    }

    @Override // impl.ComponentFactory
    public State createState() {
        return new DefaultState();
    }

    /**
     * The tracker is built lazily on the first call. instance is read again inside the lock, so a
     * thread that waited for the lock reuses the tracker the first one stored. The tracker is
     * given the persistent context, not the one passed in.
     */
    public DisplayTracker getInstance(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        DisplayTracker displayTracker = DisplayTracker.instance;
        if (displayTracker == null) {
            synchronized (this) {
                displayTracker = DisplayTracker.instance;
                if (displayTracker == null) {
                    Context contextPersistent = ContextUtils.persistent(context);
                    Intrinsics.checkNotNullExpressionValue(contextPersistent, "getPersistentApplicationContext(...)");
                    displayTracker = new DisplayTracker(contextPersistent);
                    DisplayTracker.instance = displayTracker;
                }
            }
        }
        return displayTracker;
    }
}

package app.media;

import android.hardware.display.DisplayManager;

import java.lang.reflect.Field;

import java.util.ArrayList;

/**
 * Reads the display listeners registered in this process. DisplayManager keeps them, wrapped, in
 * its DisplayManagerGlobal, which offers no way to list them, so the fields are read by reflection.
 */
public final class DisplayListeners {
    private DisplayListeners() {
    }

    /**
     * Returns the listeners registered now, in registration order, or an empty list where the
     * fields can't be read.
     */
    public static ArrayList<DisplayManager.DisplayListener> snapshot(DisplayManager displayManager) {
        ArrayList<DisplayManager.DisplayListener> listeners = new ArrayList<>();
        try {
            Object global = read(DisplayManager.class, displayManager, "mGlobal");
            for (Object delegate : (Iterable<?>) read(global.getClass(), global, "mDisplayListeners")) {
                listeners.add((DisplayManager.DisplayListener) read(delegate.getClass(), delegate, "mListener"));
            }
        } catch (ReflectiveOperationException e) {
            listeners.clear();
        }
        return listeners;
    }

    private static Object read(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

// Stand-in for ML Kit's internal string and field-descriptor helpers, as the encoders and checks call
// them: x freezes a property map, o makes one, m and h build messages around a number.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Z_2 {
    private Z_2() {
    }

    /** An unchangeable copy of a field's properties. */
    public static Map<Class<? extends Annotation>, Annotation> x(Map<Class<? extends Annotation>, Annotation> properties) {
        return Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /** A field property map holding value under its annotation type. */
    public static Map<Class<? extends Annotation>, Annotation> o(Class<? extends Annotation> type, Annotation value) {
        Map<Class<? extends Annotation>, Annotation> properties = new HashMap<>();
        properties.put(type, value);
        return properties;
    }

    /** A builder holding prefix, the number, then suffix. */
    public static StringBuilder m(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }

    /** prefix followed by the number. */
    public static String h(int number, String prefix) {
        return prefix + number;
    }
}

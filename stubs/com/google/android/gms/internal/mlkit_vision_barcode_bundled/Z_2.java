// Stand-in for ML Kit's internal field-descriptor helpers, as the encoders call them: x freezes a
// property map, o makes one.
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
}

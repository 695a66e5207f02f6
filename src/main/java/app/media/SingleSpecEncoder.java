/*
 * A singleton ValueEncoder: encode ignores value and throws what Strings.exceptionFor returns for
 * the writer; class initialization makes one TaggedFieldImpl, tag 1, with IntEncoding.DEFAULT.
 */
package app.media;

import app.bridge.Strings;
import encoding.ValueEncoder;

public final class SingleSpecEncoder implements ValueEncoder {
   public static final SingleSpecEncoder INSTANCE = new SingleSpecEncoder();

   @Override
   public void encode(Object writer, Object value) {
      throw Strings.exceptionFor(writer);
   }

   static {
    com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.x(com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.o(TaggedField.class, new TaggedFieldImpl(1, IntEncoding.DEFAULT)));
   }
}

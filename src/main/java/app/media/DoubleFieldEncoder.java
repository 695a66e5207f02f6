/*
 * A singleton ValueEncoder whose encode never returns normally; its class initializer builds two
 * TaggedFieldImpl values, tagged 1 and 2, both with IntEncoding.DEFAULT.
 */
package app.media;

import app.bridge.Strings;
import encoding.ValueEncoder;

public final class DoubleFieldEncoder implements ValueEncoder {
   public static final DoubleFieldEncoder INSTANCE = new DoubleFieldEncoder();

   @Override
   public void encode(Object writer, Object value) {
      // Throws whatever Strings.exceptionFor builds from the writer; value is never read.
      throw Strings.exceptionFor(writer);
   }

   static {
    com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.x(com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.o(TaggedField.class, new TaggedFieldImpl(1, IntEncoding.DEFAULT)));
    com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.x(com.google.android.gms.internal.mlkit_vision_barcode_bundled.Z_2.o(TaggedField.class, new TaggedFieldImpl(2, IntEncoding.DEFAULT)));
   }
}

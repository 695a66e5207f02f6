/*
 * Checks three small helpers. checkRadix accepts 2 through 36 inclusive and rejects anything
 * outside with a message naming the range. checkNoNullElements inspects only the first count
 * elements and reports the index of the first null. Each listed ValueEncoder throws the exception
 * Strings.exceptionFor builds for the writer and appends nothing to it.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.bridge.Strings;
import encoding.ValueEncoder;
import org.junit.Test;

public class MediaChecksTest {
    @Test
    public void radixOutsideTwoToThirtySixIsRejectedWithTheRange() {
        RadixCheckKt.checkRadix(2);
        RadixCheckKt.checkRadix(36);
        IllegalArgumentException low = assertThrows(IllegalArgumentException.class, () -> RadixCheckKt.checkRadix(1));
        assertEquals("radix 1 was not in valid range 2..36", low.getMessage());
        assertThrows(IllegalArgumentException.class, () -> RadixCheckKt.checkRadix(37));
    }

    @Test
    public void nullElementIsReportedByIndexWithinCountOnly() {
        Object[] values = {"a", null, null};
        // A count of 1 checks only "a", so the nulls at indexes 1 and 2 are never reached.
        NullElementCheckKt.checkNoNullElements(values, 1);
        NullPointerException e = assertThrows(NullPointerException.class, () -> NullElementCheckKt.checkNoNullElements(values, 3));
        assertEquals("at index 1", e.getMessage());
    }

    @Test
    public void everyEncoderThrowsTheWritersExceptionInsteadOfWriting() {
        ValueEncoder[] encoders = {SingleFieldEncoder.INSTANCE, SingleAltEncoder.INSTANCE, SingleSpecEncoder.INSTANCE,
                DoubleFieldEncoder.INSTANCE, DoubleSpecEncoder.INSTANCE, TripleFieldEncoder.INSTANCE,
                TripleSpecEncoder.INSTANCE, SixFieldEncoder.INSTANCE};
        StringBuilder writer = new StringBuilder();
        for (ValueEncoder encoder : encoders) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> encoder.encode(writer, 42));
            assertEquals(Strings.exceptionFor(writer).getMessage(), e.getMessage());
        }
        // Eight encoders ran against the same builder and none of them wrote a character.
        assertEquals("", writer.toString());
    }
}

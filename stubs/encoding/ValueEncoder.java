// Stand-in for an encoder library's value encoder: writes one value through a writer.
package encoding;

/** Writes value through writer. */
public interface ValueEncoder {
    void encode(Object writer, Object value);
}

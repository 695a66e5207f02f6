package app.media;

import java.lang.annotation.Annotation;

/** A TaggedField value built in code: a field's tag and int encoding. */
public final class TaggedFieldImpl implements TaggedField {
    private final int tag;
    private final IntEncoding intEncoding;

    public TaggedFieldImpl(int tag, IntEncoding intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public IntEncoding intEncoding() {
        return intEncoding;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return TaggedField.class;
    }

    /** Equal to any TaggedField with the same tag and encoding, as the Annotation contract asks. */
    @Override
    public boolean equals(Object other) {
        return other instanceof TaggedField && tag == ((TaggedField) other).tag()
                && intEncoding.equals(((TaggedField) other).intEncoding());
    }

    /** The Annotation contract's hash: the sum of 127 * name hash XOR value hash per member. */
    @Override
    public int hashCode() {
        return ((127 * "tag".hashCode()) ^ tag) + ((127 * "intEncoding".hashCode()) ^ intEncoding.hashCode());
    }

    @Override
    public String toString() {
        return "@" + TaggedField.class.getName() + "(tag=" + tag + ", intEncoding=" + intEncoding + ")";
    }
}

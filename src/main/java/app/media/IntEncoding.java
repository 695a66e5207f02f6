package app.media;

/** How a protobuf field's integers are written; DEFAULT is the plain varint. */
public enum IntEncoding {
    DEFAULT
}

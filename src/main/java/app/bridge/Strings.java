package app.bridge;

/**
 * String and error helpers shared by the services, the pigeon hosts and the encoders.
 */
public final class Strings {
    private Strings() {
    }

    /** Joins three parts as text; a null part reads "null", as string concatenation does. */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Builds the error that a pigeon callback fails with, e.g. when the native instance is not in
     * the instance manager.
     */
    public static PigeonError error(String code, String message, Object details) {
        return new PigeonError(code, message, details);
    }

    /** The exception an encoder throws when it is asked to write through the given writer. */
    public static RuntimeException exceptionFor(Object writer) {
        return new UnsupportedOperationException("no encoding for writer " + writer);
    }

    /** A pigeon error: a code, a message and optional details. */
    public static final class PigeonError extends RuntimeException {
        public final String code;
        public final Object details;

        public PigeonError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}

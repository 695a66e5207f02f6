// Stand-in for a camera library's listener base: receives the outcome of an asynchronous operation.
package impl;

/** Told once that an operation completed with a value or failed. */
public interface Listener {
    void complete(Object value);

    void fail(Object error);
}

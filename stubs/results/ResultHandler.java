// Stand-in for a database plugin's result handler: takes a call's success value or its error.
package results;

/** Receives the outcome of one database call. */
public interface ResultHandler {
    void success(Object result);

    void error(Object code, String message);
}

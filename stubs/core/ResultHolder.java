// Stand-in for a task library's result holder: the value or the failure an operation ended with.
package core;

/** An operation's outcome: value, or error when it failed. */
public final class ResultHolder {
    public final Object value;
    public final Throwable error;

    public ResultHolder(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }
}

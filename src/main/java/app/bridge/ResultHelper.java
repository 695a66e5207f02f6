package app.bridge;

import core.ResultHolder;

/** Reads what a ResultHolder carries. */
public final class ResultHelper {
    /** The holder's failure when it has one, else its value. */
    public static Object extract(ResultHolder holder) {
        return holder.error != null ? holder.error : holder.value;
    }
}

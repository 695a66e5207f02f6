/*
 * Adapts a method call whose arguments are read by key into a ResultHandler: success and error
 * forward to the handler from getResult, and the keys sql, arguments and noResult become a
 * SqlStatement or a flag.
 */
package app.media;

import java.util.List;

import results.ResultHandler;
import sql.SqlStatement;

/**
 * Base for a method call that reads its arguments by key and forwards its results to the
 * {@link ResultHandler} returned by {@link #getResult()}.
 */
public abstract class ResultCall implements ResultHandler {

    /**
     * Set to 1 by the only constructor, so toString always takes its first branch.
     */
    public final int kind;

    public ResultCall() {
        kind = 1;
    }

    public abstract Object getArgument(String key);

    public abstract String getMethod();

    public abstract ResultHandler getResult();
    public abstract boolean isInTransaction();

    @Override
    public void error(Object code, String message) {
        getResult().error(code, message);
    }

    public boolean isNoResult() {
        // Only a Boolean TRUE counts; a missing key, null, or the string "true" gives false.
        return Boolean.TRUE.equals(getArgument("noResult"));
    }

    public SqlStatement toSqlStatement() {
        // The casts throw ClassCastException if sql is not a String or arguments is not a List.
        return new SqlStatement(
                (String) getArgument("sql"),
                (List) getArgument("arguments"));
    }

    @Override
    public void success(Object result) {
        getResult().success(result);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return getMethod() + " " + getArgument("sql") + " " + getArgument("arguments");
            default:
                return super.toString();
        }
    }
}

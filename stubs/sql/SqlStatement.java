// Stand-in for a database plugin's SQL statement: the SQL text and its bound arguments.
package sql;

import java.util.List;

/** SQL text with the arguments bound to its placeholders. */
public final class SqlStatement {
    public final String sql;
    public final List<Object> arguments;

    public SqlStatement(String sql, List<Object> arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }
}

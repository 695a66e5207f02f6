/*
 * Tests the behaviour ResultCall provides on top of four abstract accessors, using MapCall as the
 * stub. MapCall serves arguments from a map, names its method "query", is never in a transaction,
 * and records what reaches its ResultHandler. Through that stub the tests check the noResult flag,
 * how sql and arguments become a SqlStatement and a toString, and that success and error pass
 * through to the handler.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import results.ResultHandler;
import sql.SqlStatement;

public class ResultCallTest {
    /** A call over an argument map whose answers are recorded. */
    static final class MapCall extends ResultCall {
        final Map<String, Object> args = new HashMap<>();
        /**
         * Results in arrival order; an error is stored as "code:message".
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        public Object getArgument(String key) {
            return args.get(key);
        }

        @Override
        public String getMethod() {
            return "query";
        }

        @Override
        public ResultHandler getResult() {
            // Returns a new handler on each call, but every handler appends to the same answers
            // list.
            return new ResultHandler() {
                @Override
                public void success(Object result) {
                    answers.add(result);
                }

                @Override
                public void error(Object code, String message) {
                    answers.add(code + ":" + message);
                }
            };
        }

        @Override
        public boolean isInTransaction() {
            return false;
        }
    }

    @Test
    public void onlyBooleanTrueMeansNoResult() {
        MapCall call = new MapCall();
        assertFalse(call.isNoResult());
        call.args.put("noResult", "true");
        // The string "true" is not enough; only a Boolean TRUE value turns on noResult.
        assertFalse(call.isNoResult());
        call.args.put("noResult", Boolean.TRUE);
        assertTrue(call.isNoResult());
    }

    @Test
    public void sqlStatementCarriesSqlAndArgumentsAndAnswersReachTheResult() {
        MapCall call = new MapCall();
        call.args.put("sql", "SELECT * FROM t WHERE id = ?");
        call.args.put("arguments", Arrays.asList(7));
        SqlStatement statement = call.toSqlStatement();
        assertEquals("SELECT * FROM t WHERE id = ?", statement.sql);
        assertEquals(Arrays.asList(7), statement.arguments);
        // toString joins the method, the SQL and the argument list, giving "query SELECT * FROM t
        // WHERE id = ? [7]".
        assertEquals("query SELECT * FROM t WHERE id = ? [7]", call.toString());

        call.success(1);
        call.error("sqlite_error", "busy");
        assertEquals(Arrays.asList(1, "sqlite_error:busy"), call.answers);

        call.args.put("arguments", "7");
        // arguments must be a list; a String fails the cast when the statement is built.
        assertThrows(ClassCastException.class, call::toSqlStatement);
    }
}

/*
 * Stand-in for the platform's KSQL translator kd.bos.ksql.TransUtil. It turns the timestamp
 * literal {ts'...'} into the target database's form and passes the rest unchanged.
 */
package kd.bos.ksql;

import java.util.regex.Pattern;

import kd.bos.ksql.exception.SqlTranslateException;

public class TransUtil {

    // KSQL database type of PostgreSQL
    private static final int DB_POSTGRESQL = 5;
    private static final Pattern TIMESTAMP = Pattern.compile("\\{ts\\s*('[^']*')\\s*}");

    public static String translate(String sql, int dbType) throws SqlTranslateException {
        if (sql == null) {
            throw new SqlTranslateException("Empty KSQL.");
        }
        String replacement = dbType == DB_POSTGRESQL ? "TIMESTAMP $1" : "$1";
        return TIMESTAMP.matcher(sql).replaceAll(replacement);
    }
}

/*
 * Stand-in for the platform class kd.bos.ksql.exception.SqlTranslateException.
 */
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    public SqlTranslateException(String msg) {
        super(msg);
    }
}

/*
 * Stand-in for the platform interface kd.bos.logging.Log.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable e);
}

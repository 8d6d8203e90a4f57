/*
 * Stand-in for the platform's logger interface (kd.bos.logging.Log): only the members the project
 * calls. Messages go to stderr, with "{}" placeholders filled from the arguments.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void debug(String msg);

    void debug(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}

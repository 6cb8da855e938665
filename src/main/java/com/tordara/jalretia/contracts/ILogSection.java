/*
 * Logging facade over debug, info, warn, error and fatal levels, with overloads for plain
 * messages, format arguments or a Throwable.
 */
package com.tordara.jalretia.contracts;

public interface ILogSection {

    void debug(String message);

    void debug(String message, Object ... o);

    void info(String s);

    void info(String s, Object... o);

    void warn(Throwable throwable);

    void warn(String s);

    void warn(String s, Object... o);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void fatal(String s);

    boolean isDebugEnabled();
}

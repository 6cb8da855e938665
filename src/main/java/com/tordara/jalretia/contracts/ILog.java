package com.tordara.jalretia.contracts;

/**
 * Context entries belong to the calling thread, so clearing affects only that thread.
 */
public interface ILog {
    /**
     * Clears the thread log context
     */
    void clearContext();

    /**
     * Adds a key, value pair to a thread log context
     */
    void addToContext(String key, String value);

}

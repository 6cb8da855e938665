package com.jalretia.lib.activities;

/**
 * Handle returned when an activity is scheduled; cancel reports whether it was still pending.
 */
public interface ActivityTimer
{
    /**
     * @return true if was pending, false otherwise
     */
    boolean cancel();
}

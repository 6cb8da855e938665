package com.tordara.jalretia.lib.activities;

/**
 * A handle to a scheduled activity, used only to cancel it.
 */
public interface ActivityTimer {

  /**
   * Cancels the task
   *
   * @return True if the task was scheduled, hasn't been yet executed and was sucessfully cancelled
   */
  boolean cancel();
}

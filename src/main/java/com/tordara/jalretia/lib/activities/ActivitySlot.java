package com.tordara.jalretia.lib.activities;

import com.tordara.jalretia.lib.log.LogContext;

/**
 * Immutable holder pairing an activity with its log context and name; it does not run anything
 * itself.
 */
public class ActivitySlot {

  // the activity to execute
  private final Runnable mActivity;

  // a description of the activity, for logging/debugging purpose.
  private final String mName;

  // the logContext to use when running the activity
  private final LogContext mLogContext;

  public LogContext getLogContext() {
    return mLogContext;
  }

  public ActivitySlot(Runnable activity, LogContext logContext, String description) {
    mActivity = activity;
    mLogContext = logContext;
    mName = description;
  }

  public Runnable getActivity() {
    return mActivity;
  }

  public String getName() {
    return mName;
  }

}

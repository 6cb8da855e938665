/*
 * Task version of RecurrenceTypeEncoder: it hands TAG_RECURRENCE_TYPE to the parent, which does
 * the writing.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class TaskRecurrenceTypeEncoder extends RecurrenceTypeEncoder
{
  private static final int TAG_RECURRENCE_TYPE = 2320;

  @Inject
  public TaskRecurrenceTypeEncoder()
  {
    super(TAG_RECURRENCE_TYPE);
  }
}

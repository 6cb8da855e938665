/*
 * Configures the inherited RecurrenceTypeEncoder with tag 1052; the encoding itself comes from the
 * superclass.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.google.inject.Inject;

public class CalendarRecurrenceTypeEncoder extends RecurrenceTypeEncoder {
  private static final int TAG_RECURRENCE_TYPE = 1052;

  @Inject
  public CalendarRecurrenceTypeEncoder() {
    super(TAG_RECURRENCE_TYPE);
  }
}

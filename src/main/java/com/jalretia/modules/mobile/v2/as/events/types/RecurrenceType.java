/*
 * Recurrence patterns, including nth-day monthly and yearly variants, without numeric codes.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum RecurrenceType {
  YEARLY_NTH_DAY,
  WEEKLY,
  DAILY,
  MONTHLY,
  MONTHLY_NTH_DAY,
  YEARLY
}

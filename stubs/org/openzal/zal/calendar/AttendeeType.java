/* Stand-in for the host mail server's ZAL layer: AttendeeType, the role of an attendee, with its
 * iCalendar ROLE/CUTYPE meaning. */
package org.openzal.zal.calendar;

public enum AttendeeType
{
  Required,
  Optional,
  Resource
}

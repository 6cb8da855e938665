/* Stand-in for the host mail server's ZAL layer: CalendarMime. */
package org.openzal.zal.calendar;

public class CalendarMime
{
}

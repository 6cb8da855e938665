/* Stand-in for the host mail server's ZAL layer: ICalendarTimezone. */
package org.openzal.zal.calendar;

public class ICalendarTimezone
{
}

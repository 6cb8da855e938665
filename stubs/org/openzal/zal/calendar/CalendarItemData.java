/* Stand-in for the host mail server's ZAL layer: CalendarItemData. */
package org.openzal.zal.calendar;

public class CalendarItemData
{
}

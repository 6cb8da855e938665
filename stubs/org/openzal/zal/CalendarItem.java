/* Stand-in for the host mail server's ZAL layer: CalendarItem. */
package org.openzal.zal;

public class CalendarItem
{
}

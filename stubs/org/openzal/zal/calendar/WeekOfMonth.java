/* Stand-in for the host mail server's ZAL layer: WeekOfMonth. */
package org.openzal.zal.calendar;

public enum WeekOfMonth
{
}

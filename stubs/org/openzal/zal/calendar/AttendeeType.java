/* Stand-in for the host mail server's ZAL layer: AttendeeType. */
package org.openzal.zal.calendar;

public enum AttendeeType
{
}

/* Stand-in for the host mail server's ZAL layer: AttendeeInviteStatus. */
package org.openzal.zal.calendar;

public enum AttendeeInviteStatus
{
}

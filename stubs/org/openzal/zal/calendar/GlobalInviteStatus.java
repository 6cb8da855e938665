/* Stand-in for the host mail server's ZAL layer: GlobalInviteStatus. */
package org.openzal.zal.calendar;

public enum GlobalInviteStatus
{
}

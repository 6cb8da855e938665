/* Stand-in for the host mail server's ZAL layer: FreeBusyStatus. */
package org.openzal.zal.calendar;

public enum FreeBusyStatus
{
}

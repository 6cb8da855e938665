/* Stand-in for the host mail server's ZAL layer: Invite. */
package org.openzal.zal.calendar;

public class Invite
{
}

/* Stand-in for the host mail server's ZAL layer: InviteFactory. */
package org.openzal.zal.calendar;

public class InviteFactory
{
}

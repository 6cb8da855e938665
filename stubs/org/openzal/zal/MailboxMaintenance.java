/* Stand-in for the host mail server's ZAL layer: MailboxMaintenance. */
package org.openzal.zal;

public class MailboxMaintenance
{
}

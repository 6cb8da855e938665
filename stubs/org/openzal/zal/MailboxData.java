/* Stand-in for the host mail server's ZAL layer: MailboxData. */
package org.openzal.zal;

public class MailboxData
{
}

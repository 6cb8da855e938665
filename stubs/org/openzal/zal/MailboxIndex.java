/* Stand-in for the host mail server's ZAL layer: MailboxIndex. */
package org.openzal.zal;

public class MailboxIndex
{
}

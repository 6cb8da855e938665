/* Stand-in for the host mail server's ZAL layer: MailboxManagerListener. */
package org.openzal.zal;

public interface MailboxManagerListener
{
}

/* Stand-in for the host mail server's ZAL layer: MailboxManager. */
package org.openzal.zal;

public class MailboxManager
{
}

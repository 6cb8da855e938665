/* Stand-in for the host mail server's ZAL layer: MailboxManagerImp. */
package org.openzal.zal;

public class MailboxManagerImp
{
}

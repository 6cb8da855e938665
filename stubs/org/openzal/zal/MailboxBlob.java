/* Stand-in for the host mail server's ZAL layer: MailboxBlob. */
package org.openzal.zal;

public class MailboxBlob
{
}

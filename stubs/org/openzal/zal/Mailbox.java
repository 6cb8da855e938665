/* Stand-in for the host mail server's ZAL layer: Mailbox. */
package org.openzal.zal;

public class Mailbox
{
}

/* Stand-in for the host mail server's ZAL layer: Message. */
package org.openzal.zal;

public class Message
{
}

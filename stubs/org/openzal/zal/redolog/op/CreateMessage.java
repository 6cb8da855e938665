/* Stand-in for the host mail server's ZAL layer: CreateMessage. */
package org.openzal.zal.redolog.op;

public class CreateMessage
{
}

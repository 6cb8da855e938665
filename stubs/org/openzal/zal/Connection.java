/* Stand-in for the host mail server's ZAL layer: Connection. */
package org.openzal.zal;

public class Connection
{
}

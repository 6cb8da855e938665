/* Stand-in for the host mail server's ZAL layer: ZimbraConnectionProvider. */
package org.openzal.zal;

public class ZimbraConnectionProvider
{
}

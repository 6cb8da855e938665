/* Stand-in for the host mail server's ZAL layer: Link. */
package org.openzal.zal;

public class Link
{
}

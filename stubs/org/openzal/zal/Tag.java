/* Stand-in for the host mail server's ZAL layer: Tag. */
package org.openzal.zal;

public class Tag
{
}

/* Stand-in for the host mail server's ZAL layer: Flag. */
package org.openzal.zal;

public class Flag
{
}

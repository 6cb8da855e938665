/* Stand-in for the host mail server's ZAL layer: Mountpoint. */
package org.openzal.zal;

public class Mountpoint
{
}

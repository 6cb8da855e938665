/* Stand-in for the host mail server's ZAL layer: StoreVolume. */
package org.openzal.zal;

public class StoreVolume
{
}

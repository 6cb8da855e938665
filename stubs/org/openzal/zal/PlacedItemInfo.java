/* Stand-in for the host mail server's ZAL layer: PlacedItemInfo. */
package org.openzal.zal;

public class PlacedItemInfo
{
}

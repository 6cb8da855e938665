/* Stand-in for the host mail server's ZAL layer: ItemInfo. */
package org.openzal.zal;

public class ItemInfo
{
}

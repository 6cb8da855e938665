/* Stand-in for the host mail server's ZAL layer: ItemStatus. */
package org.openzal.zal;

public class ItemStatus
{
}

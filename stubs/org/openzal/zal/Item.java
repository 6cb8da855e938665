/* Stand-in for the host mail server's ZAL layer: Item. */
package org.openzal.zal;

public class Item
{
}

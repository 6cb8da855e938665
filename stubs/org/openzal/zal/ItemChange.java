/* Stand-in for the host mail server's ZAL layer: ItemChange. */
package org.openzal.zal;

public class ItemChange
{
}

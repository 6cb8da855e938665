/* Stand-in for the host mail server's ZAL layer: Store. */
package org.openzal.zal;

public class Store
{
}

/* Stand-in for the host mail server's ZAL layer: StoreManager. */
package org.openzal.zal;

public class StoreManager
{
}

/* Stand-in for the host mail server's ZAL layer: StoreManagerConst. */
package org.openzal.zal;

public class StoreManagerConst
{
}

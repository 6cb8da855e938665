/* Stand-in for the host mail server's ZAL layer: PrimaryStore. */
package org.openzal.zal;

public class PrimaryStore
{
}

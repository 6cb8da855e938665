/* Stand-in for the host mail server's ZAL layer: QuotaUsage. */
package org.openzal.zal;

public class QuotaUsage
{
}

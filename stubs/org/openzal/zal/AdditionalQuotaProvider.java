/* Stand-in for the host mail server's ZAL layer: AdditionalQuotaProvider. */
package org.openzal.zal;

public interface AdditionalQuotaProvider
{
}

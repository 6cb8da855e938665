/* Stand-in for the host mail server's ZAL layer: AccountQuotaInfo. */
package org.openzal.zal;

public class AccountQuotaInfo
{
}

/*
 * Stand-in for the host mail server's ZAL layer: AdditionalQuotaProvider, a source of space that
 * counts against an account's mail quota besides its mailbox.
 */
package org.openzal.zal;

public interface AdditionalQuotaProvider
{
  long getAdditionalQuota(Mailbox mailbox);
}

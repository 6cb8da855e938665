/*
 * Stand-in for the host mail server's ZAL layer: QuotaExceededException, the mailbox is over its quota.
 */
package org.openzal.zal.exceptions;

public class QuotaExceededException extends ZimbraException
{
  public QuotaExceededException(String message)
  {
    super(message);
  }
}

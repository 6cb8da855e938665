/*
 * Stand-in for the host mail server's ZAL layer: MailServiceException, a failed mail store operation.
 */
package org.openzal.zal.exceptions;

public class MailServiceException extends ZimbraException
{
  public MailServiceException(String message)
  {
    super(message);
  }
}

/*
 * Stand-in for the host mail server's ZAL layer: InvalidRequestException, a request with a wrong value.
 */
package org.openzal.zal.exceptions;

public class InvalidRequestException extends ZimbraException
{
  public InvalidRequestException(String message)
  {
    super(message);
  }
}

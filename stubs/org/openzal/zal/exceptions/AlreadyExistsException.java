/*
 * Stand-in for the host mail server's ZAL layer: AlreadyExistsException, an entry of that name or id already exists.
 */
package org.openzal.zal.exceptions;

public class AlreadyExistsException extends ZimbraException
{
  public AlreadyExistsException(String message)
  {
    super(message);
  }
}

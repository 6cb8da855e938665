/*
 * Stand-in for the host mail server's ZAL layer: NoSuchGroupException, no group of that name or id.
 */
package org.openzal.zal.exceptions;

public class NoSuchGroupException extends ZimbraException
{
  public NoSuchGroupException(String message)
  {
    super(message);
  }
}

/*
 * Stand-in for the host mail server's ZAL layer: NoSuchItemException, no mail item of that id.
 */
package org.openzal.zal.exceptions;

public class NoSuchItemException extends ZimbraException
{
  public NoSuchItemException(String message)
  {
    super(message);
  }
}

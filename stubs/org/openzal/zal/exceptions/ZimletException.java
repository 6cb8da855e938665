/*
 * Stand-in for the host mail server's ZAL layer: ZimletException, a zimlet that cannot be read.
 */
package org.openzal.zal.exceptions;

public class ZimletException extends ZimbraException
{
  public ZimletException(String message)
  {
    super(message);
  }
}

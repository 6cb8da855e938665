/*
 * Stand-in for the host mail server's ZAL layer: PermissionDeniedException, the requester may not do this.
 */
package org.openzal.zal.exceptions;

public class PermissionDeniedException extends ZimbraException
{
  public PermissionDeniedException(String message)
  {
    super(message);
  }
}

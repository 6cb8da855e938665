/*
 * Stand-in for the host mail server's ZAL layer: NoSuchFolderException, no folder of that id or path.
 */
package org.openzal.zal.exceptions;

public class NoSuchFolderException extends ZimbraException
{
  public NoSuchFolderException(String message)
  {
    super(message);
  }
}

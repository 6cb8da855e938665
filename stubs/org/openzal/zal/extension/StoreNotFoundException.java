/*
 * Stand-in for the host mail server's ZAL layer: StoreNotFoundException, no store (volume) of
 * that id or name.
 */
package org.openzal.zal.extension;

import org.openzal.zal.exceptions.ZimbraException;

public class StoreNotFoundException extends ZimbraException
{
  public StoreNotFoundException(String message)
  {
    super(message);
  }
}

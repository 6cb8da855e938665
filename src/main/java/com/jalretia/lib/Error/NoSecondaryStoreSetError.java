/*
 * ZxError raised with the NO_SECONDARY_STORE code, carrying no details.
 */
package com.jalretia.lib.Error;

public class NoSecondaryStoreSetError extends ZxError
{
  public NoSecondaryStoreSetError()
  {
    super(ErrorCodes.NO_SECONDARY_STORE);
  }
}

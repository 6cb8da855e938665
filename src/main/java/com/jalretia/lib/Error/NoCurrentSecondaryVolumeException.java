/*
 * ZxError raised with the NO_CURRENT_SECONDARY_VOLUME code, carrying no details.
 */
package com.jalretia.lib.Error;

public class NoCurrentSecondaryVolumeException extends ZxError
{
  public NoCurrentSecondaryVolumeException()
  {
    super(ErrorCodes.NO_CURRENT_SECONDARY_VOLUME);
  }
}

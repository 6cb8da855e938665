/*
 * ZxError raised with the NO_SECONDARY_VOLUME code, carrying no details.
 */
package com.jalretia.lib.Error;

public class NoSecondaryVolumeException extends ZxError
{
  public NoSecondaryVolumeException()
  {
    super(ErrorCodes.NO_SECONDARY_VOLUME);
  }

}

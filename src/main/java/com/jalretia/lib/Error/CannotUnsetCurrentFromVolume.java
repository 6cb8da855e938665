/*
 * Error with the fixed CANNOT_UNSET_CURRENT code and no details.
 */
package com.jalretia.lib.Error;

public class CannotUnsetCurrentFromVolume extends ZxError {

  public CannotUnsetCurrentFromVolume() {
    super(ErrorCodes.CANNOT_UNSET_CURRENT);

  }
}

/*
 * Error with no arguments that carries only the STATES_NOT_RESETTED code.
 */
package com.jalretia.lib.Error;

public class StatesNotResettedError extends ZxError
{
  public StatesNotResettedError()
  {
    super( ErrorCodes.STATES_NOT_RESETTED );
  }
}

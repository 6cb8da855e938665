/*
 * ZxError raised with the NO_SUCH_ALGORITHM code, carrying no details.
 */
package com.jalretia.lib.Error;

public class NoSuchAlgorithmError extends ZxError
{
  public NoSuchAlgorithmError()
  {
    super(ErrorCodes.NO_SUCH_ALGORITHM);
  }
}

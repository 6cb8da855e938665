/*
 * ZxError raised with the NO_POLICIES_DEFINED code, carrying no details.
 */
package com.jalretia.lib.Error;

public class NoPoliciesDefinedError extends ZxError
{
  public NoPoliciesDefinedError()
  {
    super(ErrorCodes.NO_POLICIES_DEFINED);
  }
}

/*
 * Permission error whose ERROR severity is passed to the superclass constructor instead of being
 * set afterwards.
 */
package com.jalretia.lib.Error;

import com.tordara.jalretia.lib.log.SeverityLevel;

public class PermissionDenied extends ZxError
{
  public PermissionDenied()
  {
    super( SeverityLevel.ERROR, ErrorCodes.PERMISSION_DENIED );
  }
}

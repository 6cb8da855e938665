/*
 * Operation-blocking error with the ERROR_RESTORING_SERVER_LAYOUT code. One constructor attaches a
 * ZEOperation; the other builds the same code without one.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class RestoringServerLayoutError extends OperationBlockingError
{
  public RestoringServerLayoutError()
  {
    super( ErrorCodes.ERROR_RESTORING_SERVER_LAYOUT );
  }

  public RestoringServerLayoutError(ZEOperation operation)
  {
    super( operation, ErrorCodes.ERROR_RESTORING_SERVER_LAYOUT );
  }
}

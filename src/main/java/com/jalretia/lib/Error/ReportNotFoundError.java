/*
 * Error with no arguments that carries only the REPORT_NOT_FOUND code.
 */
package com.jalretia.lib.Error;

public class ReportNotFoundError extends ZxError
{
  public ReportNotFoundError()
  {
    super( ErrorCodes.REPORT_NOT_FOUND );
  }
}

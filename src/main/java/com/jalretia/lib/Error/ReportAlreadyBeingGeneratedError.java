/*
 * Error with no arguments that carries only the REPORT_ALREADY_BEING_GENERATED code.
 */
package com.jalretia.lib.Error;

public class ReportAlreadyBeingGeneratedError extends ZxError
{
  public ReportAlreadyBeingGeneratedError()
  {
    super( ErrorCodes.REPORT_ALREADY_BEING_GENERATED );
  }
}

package com.jalretia.lib;

/**
 * A report was asked for a period with no data to report.
 */
public class ZxEmptyReportException extends Exception
{
  public ZxEmptyReportException()
  {
    super("The report is empty");
  }
}

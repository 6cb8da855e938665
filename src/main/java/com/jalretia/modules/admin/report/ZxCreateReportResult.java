package com.jalretia.modules.admin.report;

/**
 * A report and whether it was built by this call (false when an existing one was returned).
 */
public class ZxCreateReportResult
{
  public final ZxAdminActivityReport mReport;
  public final boolean               mReportCreated;

  public ZxCreateReportResult(ZxAdminActivityReport report, boolean reportCreated)
  {
    mReport = report;
    mReportCreated = reportCreated;
  }
}

/*
 * Reports a throwable raised during a coherency check. Each call builds a new Report with a fixed
 * subject and the backup module, and hands it to the injected ReportManager.
 */
package com.jalretia.modules.backup.operations.coherency;

import com.google.inject.Inject;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.core.ReportManager;

public class CoherencyCheckReportHelper
{

  private static final String SUBJECT = "java Exception during CoherencyCheck operation";

  private final ReportManager mReportManager;

  @Inject
  public CoherencyCheckReportHelper(ReportManager reportManager)
  {
    mReportManager = reportManager;
  }

  public void report(Throwable exception)
  {
    Report report = new Report();
    report.setSubject(SUBJECT);
    report.setModule(ModuleName.BACKUP);
    report.setException(exception);

    mReportManager.doReport(report);
  }

}

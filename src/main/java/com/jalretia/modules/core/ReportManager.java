package com.jalretia.modules.core;

import com.google.inject.Singleton;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.report.Report;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Receives the error and completion reports of all modules and writes each one, with its
 * environment and the stack trace of its exception, to the core log at the report's level.
 */
@Singleton
public class ReportManager
{
  public void doReport(Report report)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Report");
    if (report.hasModule())
    {
      sb.append(" [").append(report.getModule().getModuleName()).append("]");
    }
    sb.append(": ").append(report.getSubject());
    if (report.getBody() != null && !report.getBody().isEmpty())
    {
      sb.append("\n").append(report.getBody());
    }
    sb.append("\nEnvironment: ").append(report.getEnvironment());
    sb.append("\nThread: ").append(report.getThreadName());
    sb.append("\nLogger: ").append(report.getLogger());
    if (report.getOperationName() != null && !report.getOperationName().isEmpty())
    {
      sb.append("\nOperation: ").append(report.getOperationName());
    }
    if (report.getAccountName() != null && !report.getAccountName().isEmpty())
    {
      sb.append("\nAccount: ").append(report.getAccountName());
    }
    if (report.hasException())
    {
      sb.append("\n").append(ZEUtils.exceptionToString(report.getException()));
    }

    ZELog.core.write(report.getLevel(), sb.toString());
  }
}

package com.jalretia.modules.mobile.utils;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.report.Report;
import com.jalretia.modules.mobile.v2.as.Context;
import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * Builds the reports of the problems met while serving a device, with the device and request
 * they come from. A report that is not critical is sent as a warning.
 */
public class MobileReportBuilder
{
  private static final String LOGGER = MobileReportBuilder.class.getSimpleName();

  private final Context   mContext;
  private final Exception mException;
  private final boolean   mCritical;

  public MobileReportBuilder(Context context, Exception exception, boolean critical)
  {
    mContext = context;
    mException = exception;
    mCritical = critical;
  }

  /**
   * The report of a header of a message sent by a device that had to be rewritten.
   */
  public Report buildMimeFixerReport(Class<?> fixer, String header, String detail)
  {
    Report report = new Report();
    report.setSubject("Mobile: " + header + " header fixed by " + fixer.getSimpleName());
    report.setBody(
      "Account: " + mContext.getAccount().getName() + "\n"
        + "Device: " + mContext.getDeviceId() + " (" + mContext.getDeviceType() + ")\n"
        + "User agent: " + mContext.getUserAgent() + "\n"
        + "Protocol version: " + mContext.getEasVersion() + "\n"
        + "Command: " + mContext.getCommandType() + "\n"
        + "Header: " + header + "\n"
        + detail + "\n"
    );
    report.setException(mException);
    report.setModule(ModuleName.MOBILE);
    report.setLevel(mCritical ? SeverityLevel.ERROR : SeverityLevel.WARNING);
    report.setLogger(LOGGER);
    return report;
  }
}

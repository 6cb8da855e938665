/*
 * Loads and renders a saved monthly report. The month, by default the previous one, is turned into
 * a report path by the factory. The file must exist before it is read as JSON. The loaded report
 * is formatted as text and returned in the response message. A bad month string makes parseMonth
 * throw.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ReportNotFoundError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.admin.report.AdminReportFactory;
import com.jalretia.modules.admin.report.AdminReportFormatter;
import com.jalretia.modules.admin.report.ZxAdminActivityReport;

import java.io.File;
import java.io.IOException;

/**
 * Answers with the text of the report saved for the requested month on this server.
 */
public class GetMonthlyReportHandler extends ZEPAPIHandler
{
  private final AdminReportFactory mAdminReportFactory;

  @Inject
  public GetMonthlyReportHandler(AdminReportFactory adminReportFactory)
  {
    mAdminReportFactory = adminReportFactory;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    File reportFile = new File(mAdminReportFactory.getReportPath(
      DoMonthlyReportHandler.parseMonth(context.getParameter("month", DoMonthlyReportHandler.PREVIOUS_MONTH))
    ));
    // Checking first gives a specific not-found error instead of an IO failure while reading.
    if (!reportFile.exists())
    {
      return encodeError(new ReportNotFoundError());
    }

    ZxAdminActivityReport report;
    try
    {
      report = mAdminReportFactory.fromJSONFile(reportFile);
    }
    catch (IOException e)
    {
      // Any read or parse failure reported as an IOException becomes an exception response.
      return encodeException(resp, e);
    }

    resp.setOk().setMessage(new AdminReportFormatter(report).buildReportText());
    return resp;
  }
}

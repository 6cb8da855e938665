/*
 * Exports stored quota usage snapshots to a file on this server. It reads the data type, the
 * output format, the target path, the optional month, name and field. It then builds a production
 * data source for the chosen date and passes it, together with an exporter for the format, to
 * QuotaUsageDataExporter, which writes into the opened stream. The stream is closed by
 * try-with-resources whether or not the export succeeds; IO and VFS failures become an error
 * response.
 */
package com.jalretia.modules.admin.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.InvalidValueForParameter;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.admin.UsageDataType;
import com.jalretia.modules.admin.quotausage.QUDataSourceFactory;
import com.jalretia.modules.admin.quotausage.QuotaToFileExporterFactory;
import com.jalretia.modules.admin.quotausage.QuotaUsageDataExporter;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.OutputType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.openzal.zal.Provisioning;

/**
 * Writes the quota usage snapshots stored for one month (the current one by default) to a file,
 * as JSON or CSV, for users or domains, optionally only one of them and only one field.
 */
public class DoExportQuotaHistoryHandler extends ZEPAPIHandler
{
  private final Provisioning mProvisioning;
  private final ServerConfig mServerConfig;

  @Inject
  public DoExportQuotaHistoryHandler(Provisioning provisioning, ConfigProvider configProvider)
  {
    mProvisioning = provisioning;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    UsageDataType dataType = UsageDataType.fromString(context.getParameter("dataType"));
    String output = context.getParameter("output");
    OutputType outputType;
    try
    {
      // The value is upper-cased before valueOf, so "csv" or "Json" match the enum constants; any
      // other value is rejected with the value it had.
      outputType = OutputType.valueOf(output.toUpperCase());
    }
    catch (IllegalArgumentException e)
    {
      return encodeError(new InvalidValueForParameter(output));
    }
    String filePath = context.getParameter("filePath");
    String month = context.getParameter("month", null);
    // With no month, the current date is used. Otherwise the value is parsed the same way the
    // monthly report handlers parse it: "previousMonth" or "MM/yyyy". A bad value makes parseMonth
    // throw rather than return an error response.
    Date date = month == null ? new Date() : DoMonthlyReportHandler.parseMonth(month);
    // An empty name and an empty field are passed on to the exporter factory as they are.
    String name = context.getParameter("name", "");
    String what = context.getParameter("what", "");

    QUDataSourceFactory dataSourceFactory = new QUDataSourceFactory(
      QUDataSourceFactory.DataSourceType.PRODUCTION,
      date,
      mProvisioning,
      mServerConfig);

    // FileOutputStream creates the file, or truncates an existing one, before any data is read.
    try (OutputStream outputStream = new FileOutputStream(filePath))
    {
      QuotaToFileExporterFactory exporterFactory = new QuotaToFileExporterFactory(outputStream, outputType, what, name, dataType);
      new QuotaUsageDataExporter(dataSourceFactory.createDataSource(), exporterFactory.getExporter()).exportData();
    }
    catch (IOException | VfsError e)
    {
      // Both failure kinds are encoded into the same response object that a success would use.
      return encodeException(resp, e);
    }

    resp.setOk().setMessage("Quota usage history exported to " + filePath);
    return resp;
  }
}

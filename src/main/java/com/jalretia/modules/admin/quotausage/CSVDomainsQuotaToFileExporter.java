/*
 * Streams per-day domain quota data as CSV with one row per domain. Each addQuotaUsage call writes
 * its rows straight to the output stream, with the date formatted dd/MM/yyyy in the first column.
 * The caller controls the header by passing headersAlreadyPrinted false only on the first call;
 * passing false again repeats the header in the middle of the file. write() only flushes and never
 * closes the stream.
 */
package com.jalretia.modules.admin.quotausage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes one CSV line per domain per addQuotaUsage call, after a header line written on the first
 * call (headersAlreadyPrinted false).
 */
public class CSVDomainsQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream     mOutputStream;
  private final SimpleDateFormat mDateFormat;

  public CSVDomainsQuotaToFileExporter(OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
  }

  @Override
  public void addQuotaUsage(
    Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
    throws IOException
  {
    StringBuilder builder = new StringBuilder();
    if( !headersAlreadyPrinted )
    {
      // The header's column order must match the order of the values appended below for each
      // domain, so adding a field means adding it in both places.
      builder.append("date,name,")
             .append(DomainData.FIELD_TOT_ACCOUNTS).append(",")
             .append(DomainData.FIELD_TOT_USED_SPACE).append(",")
             .append(DomainData.FIELD_SYSTEM_RESOURCES).append(",")
             .append(DomainData.FIELD_CALENDAR_RESOURCES).append(",")
             .append(DomainData.FIELD_ACCOUNT_WITH_UNLIMITED_SPACE).append(",")
             .append(DomainData.FIELD_AVAILABLE_SPACE).append(",")
             .append(DomainData.FIELD_USED_SPACE_BY_UNLIMITED_USERS).append(",")
             .append(DomainData.FIELD_MAX_ACCOUNT).append("\n");
    }
    for( Map.Entry<String, DomainData> entry : quotaUsage.domainData.entrySet() )
    {
      DomainData domainData = entry.getValue();
      builder.append(mDateFormat.format(date)).append(",")
             .append(entry.getKey()).append(",")
             .append(domainData.totAccountsOnDomain).append(",")
             .append(domainData.totUsedSpaceOnDomain).append(",")
             .append(domainData.systemResources).append(",")
             .append(domainData.calendarResources).append(",")
             .append(domainData.totAccountsWithUnlimitedSpace).append(",")
             .append(domainData.totAvailableSpaceOnDomain).append(",")
             .append(domainData.totUsedSpaceOnDomainByUnlimitedUsers).append(",")
             .append(domainData.maxAccountsOnDomain).append("\n");
    }
    // The chunk for this call is built in full and then written with a single call, encoded as
    // UTF-8 whatever the platform default is.
    mOutputStream.write(builder.toString().getBytes("UTF-8"));
  }

  @Override
  public void write()
    throws IOException
  {
    mOutputStream.flush();
  }
}

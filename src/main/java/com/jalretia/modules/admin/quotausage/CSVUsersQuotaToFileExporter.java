/*
 * Streams per-day user quota data as CSV. Each addQuotaUsage call writes one row per user in
 * quotaUsageList, prefixed with the date as dd/MM/yyyy, directly to the output stream. The header
 * is added only when the caller passes headersAlreadyPrinted false, so it should do that once, on
 * the first call. write() only flushes the stream.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one CSV line per user per addQuotaUsage call, after a header line written on the first
 * call (headersAlreadyPrinted false).
 */
public class CSVUsersQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream     mOutputStream;
  private final SimpleDateFormat mDateFormat;

  public CSVUsersQuotaToFileExporter(OutputStream outputStream)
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
      // The column order here must match the order of the values appended for each user below.
      builder.append("date,")
             .append(UserQuotaUsage.FIELD_NAME).append(",")
             .append(UserQuotaUsage.FIELD_ID).append(",")
             .append(UserQuotaUsage.FIELD_USED).append(",")
             .append(UserQuotaUsage.FIELD_LIMIT).append(",")
             .append(UserQuotaUsage.FIELD_IS_SYSTEM).append(",")
             .append(UserQuotaUsage.FIELD_IS_CALENDAR).append("\n");
    }
    for( UserQuotaUsage usage : quotaUsage.quotaUsageList )
    {
      builder.append(mDateFormat.format(date)).append(",")
             .append(usage.mName).append(",")
             .append(usage.mId).append(",")
             .append(usage.getUsed()).append(",")
             .append(usage.getLimit()).append(",")
             .append(usage.mIsSystemResource).append(",")
             .append(usage.mIsCalendarResource).append("\n");
    }
    // Each call's rows are encoded as UTF-8 and written in one go.
    mOutputStream.write(builder.toString().getBytes("UTF-8"));
  }

  @Override
  public void write()
    throws IOException
  {
    mOutputStream.flush();
  }
}

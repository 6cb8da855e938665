/*
 * Streams stored snapshots from a data source into a file exporter, keeping only those from the
 * source's selected month. exportData initializes the source and reads entries until EOFException.
 * It forwards each entry whose month and year match getMonth, then calls write once at the end.
 * The source is closed in every case.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZxPair;
import com.jalretia.lib.vfs.VfsError;

import java.io.EOFException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class QuotaUsageDataExporter
{
  private final QuotaUsageDataSource mDataSource;
  private final QuotaToFileExporter  mFileExporter;

  public QuotaUsageDataExporter(QuotaUsageDataSource quotaUsageDataSource,
                                QuotaToFileExporter quotaToFileExporter)
  {
    mDataSource = quotaUsageDataSource;
    mFileExporter = quotaToFileExporter;
  }

  public void exportData() throws VfsError, IOException
  {
    mDataSource.initialize();
    // Stays false only for the first forwarded batch, so headers are emitted once.
    boolean headersAlreadyPrinted = false;
    try
    {
      // The data source signals the end of its data with an EOFException
      while (true)
      {
        ZxPair<Date, QuotaUsageData> res = mDataSource.getNextQuotaUsageData();
        Date currentLineDate = res.first();
        QuotaUsageData quotaUsageData = res.second();
        if (isMonthAndYearEqualsWith(currentLineDate))
        {
          mFileExporter.addQuotaUsage(currentLineDate, quotaUsageData, headersAlreadyPrinted);
          headersAlreadyPrinted = true;
        }
      }
    }
    catch (EOFException ex)
    {
      // write runs only when the data ends normally. Any other exception skips it, but the source
      // is still closed.
      mFileExporter.write();
    }
    finally
    {
      mDataSource.close();
    }
  }

  private boolean isMonthAndYearEqualsWith(Date currentLineDate)
  {
    // Compares month and year as "MM/yyyy" strings. Two dates in March of the same year both yield
    // "03/…" with the same year and match. The same month in different years does not.
    DateFormat resourceDateFormat = new SimpleDateFormat("MM/yyyy");
    String selectedMonth = resourceDateFormat.format(mDataSource.getMonth());
    return selectedMonth.equals(resourceDateFormat.format(currentLineDate));
  }
}

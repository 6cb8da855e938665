/*
 * Collects per-user quota usage into one flat JSON array and writes it to the stream in one piece.
 * Each addQuotaUsage call appends one entry per UserQuotaUsage, namely its toJSON output with a
 * "date" string in dd/MM/yyyy added. write serializes the whole array as UTF-8. No grouping or
 * deduplication happens, so the same user on several dates appears once per date.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JSONUsersQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream mOutputStream;
  private final SimpleDateFormat mDateFormat;
  /**
   * Buffer shared between addQuotaUsage and write. It is never cleared, so a second write repeats
   * every earlier entry.
   */
  private final JSONArray mJSONArrayResult;


  public JSONUsersQuotaToFileExporter(OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    mJSONArrayResult = new JSONArray();
  }

  /**
   * headersAlreadyPrinted is not read, because the JSON array has no header row.
   */
  @Override
  public void addQuotaUsage(
    Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
    throws IOException
  {
    List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;
    for( UserQuotaUsage usage : quotaUsersUsage )
    {
      // Adding the day to each entry lets rows from different calls be told apart after they are
      // merged into one array.
      JSONObject dataLineWithDate = addDateIntoJSONObject(date, usage.toJSON());
      mJSONArrayResult.add(dataLineWithDate );
    }
  }

  @Override
  public void write()
    throws IOException
  {
    mOutputStream.write(mJSONArrayResult.toString().getBytes("UTF-8"));
  }

  private JSONObject addDateIntoJSONObject(Date date, JSONObject jsonObject)
  {
    // Keeps only the day, so different times on the same day give equal strings.
    return jsonObject.put("date", mDateFormat.format(date));
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o )
    {
      return true;
    }
    if( o == null )
    {
      return false;
    }

    final JSONUsersQuotaToFileExporter that = (JSONUsersQuotaToFileExporter)o;

    if( mDateFormat != null ? !mDateFormat.equals(that.mDateFormat) : that.mDateFormat != null )
    {
      return false;
    }
    if( mJSONArrayResult != null ? !mJSONArrayResult.equals(that.mJSONArrayResult) : that.mJSONArrayResult != null )
    {
      return false;
    }
    if( mOutputStream != null ? !mOutputStream.equals(that.mOutputStream) : that.mOutputStream != null )
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
    result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
    result = 31 * result + (mJSONArrayResult != null ? mJSONArrayResult.hashCode() : 0);
    return result;
  }
}

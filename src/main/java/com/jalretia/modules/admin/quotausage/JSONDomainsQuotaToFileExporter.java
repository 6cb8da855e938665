/*
 * Collects per-domain quota usage into one flat JSON array and writes it to the stream in one
 * piece. Each addQuotaUsage call appends one object per domain, built from DomainData.toJSON plus
 * a "date" string in dd/MM/yyyy and a "name" holding the domain. Nothing reaches the stream until
 * write is called, which serializes the whole array as UTF-8. Calls may repeat for many dates, so
 * the array grows by one entry per domain per call.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class JSONDomainsQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream mOutputStream;
  private final SimpleDateFormat mDateFormat;
  /**
   * Buffer shared between addQuotaUsage and write. It is never cleared, so calling write twice
   * emits the full array twice.
   */
  private final JSONArray mJSONArrayResult;


  public JSONDomainsQuotaToFileExporter(OutputStream outputStream)
  {
    mOutputStream = outputStream;
    mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    mJSONArrayResult = new JSONArray();
  }

  /**
   * headersAlreadyPrinted is not read, because the JSON array has no header row. A domain seen on
   * two dates yields two separate entries.
   */
  @Override
  public void addQuotaUsage(
    Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
    throws IOException
  {
    Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;
    for( String domainName : quotaDomainsUsage.keySet() )
    {
      JSONObject jsonDomainsUsage = quotaDomainsUsage.get(domainName).toJSON();
      jsonDomainsUsage = addDateIntoJSONObject(date, jsonDomainsUsage);
      // The domain name exists only as the map key, so it is copied into the entry here to
      // identify the row.
      jsonDomainsUsage.put("name", domainName);
      mJSONArrayResult.add(jsonDomainsUsage );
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
    // Keeps only the day, so two dates with different times on the same day produce the same
    // string.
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

    final JSONDomainsQuotaToFileExporter that = (JSONDomainsQuotaToFileExporter)o;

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

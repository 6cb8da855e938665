/*
 * Builds a chart-style JSON document for one quota field across all domains over time.
 * addQuotaUsage records one label per distinct dd/MM/yyyy day. For each domain, it stores the
 * chosen field's value from DomainData.toJSON at that day's label index. write then emits
 * {"data":[{"data":[values],"label":domain},...],"labels":[days]}. Labels and value lists share
 * indexing, so labels keep the order in which days were first added, not calendar order.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONSingleDomainQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream mOutputStream;
  /**
   * Supplies the JSON key looked up in each DomainData.toJSON result.
   */
  private QuotaField mQuotaField;
  private final SimpleDateFormat mDateFormat;

  /**
   * Distinct formatted days in first-seen order. A day's position here is its index in every
   * domain's value list.
   */
  private final List<String> mLabels;
  /**
   * Maps each domain name to its value series. A list is padded only up to the day being added, so
   * a domain missing from the latest days ends shorter than the labels list. For example, with
   * labels for three days and a domain seen only on the first, its list holds one entry.
   */
  private final Map<String, ArrayList<Object>> mValuesMap;

  public JSONSingleDomainQuotaToFileExporter(
    OutputStream outputStream, QuotaField quotaField)
  {
    mOutputStream = outputStream;
    mQuotaField = quotaField;
    mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    mLabels = new ArrayList<String>();
    mValuesMap = new HashMap<String, ArrayList<Object>>();
  }

  @Override
  public void addQuotaUsage(
    Date date,
    QuotaUsageData quotaUsage,
    boolean headersAlreadyPrinted)
    throws IOException
  {
    // Labels are deduplicated by formatted day, and each value is stored at its day's label index.
    // A second call for the same day replaces that day's value for each domain.
    addLabel(date);
    // addLabel has just ensured the day is present, so index is never negative.
    int index = mLabels.indexOf(mDateFormat.format(date));
    Map<String, DomainData> quotaDomainsUsage = quotaUsage.domainData;
    for( String domainName : quotaDomainsUsage.keySet() )
    {
      // A series is created the first time a domain appears. Days on which a domain is missing
      // hold null, so values line up with labels. For example, if domain A appears on days 1 and
      // 2 and B only on day 2, B holds null for day 1.
      if( !mValuesMap.keySet().contains(domainName) )
      {
        mValuesMap.put(domainName, new ArrayList<Object>());
      }
      ArrayList<Object> values = mValuesMap.get(domainName);
      while( values.size() <= index )
      {
        values.add(null);
      }
      // Stores whatever JSONObject.get returns for the resolved key in a freshly built JSON view
      // of the domain's data.
      values.set(index, quotaDomainsUsage.get(domainName).toJSON().get(mQuotaField.getFieldName()));
    }

  }

  @Override
  public void write()
    throws IOException
  {
    // Each series' data[i] pairs with labels[i]. Series appear in the map's iteration order, not
    // the order domains were added.
    JSONObject result = new JSONObject();
    JSONArray labels = new JSONArray(mLabels);
    JSONArray data = new JSONArray();
    JSONArray domainData;
    JSONObject domainObject;
    for( String domainName : mValuesMap.keySet() )
    {
      domainData = new JSONArray(mValuesMap.get(domainName));
      domainObject = new JSONObject();
      domainObject.put("data", domainData);
      domainObject.put("label", domainName);
      data.add(domainObject);
    }
    result.put("data", data);
    result.put("labels", labels);
    mOutputStream.write(result.toString().getBytes("UTF-8"));
  }

  private void addLabel(Date date)
  {
    // Formatting to the day collapses several dates on one day into a single label.
    String dateFormatted = mDateFormat.format(date);
    if( !mLabels.contains(dateFormatted) )
    {
      mLabels.add(dateFormatted);
    }
  }

  /**
   * Compares configuration rather than collected values: date pattern, label text, stream class,
   * field key and map class.
   */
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

    final JSONSingleDomainQuotaToFileExporter that = (JSONSingleDomainQuotaToFileExporter)o;

    if( mDateFormat != null ? !mDateFormat.toPattern().equals(that.mDateFormat.toPattern()) : that.mDateFormat !=
      null )
    {
      return false;
    }
    if( mLabels != null ? !mLabels.toString().equals(that.mLabels.toString()) : that.mLabels != null )
    {
      return false;
    }
    if( mOutputStream != null ? !mOutputStream.getClass().equals(that.mOutputStream.getClass()) : that.mOutputStream != null )
    {
      return false;
    }
    if( mQuotaField != null ? !mQuotaField.getFieldName().equals(that.mQuotaField.getFieldName()) : that.mQuotaField != null )
    {
      return false;
    }
    if( mValuesMap != null ? !mValuesMap.getClass().equals(that.mValuesMap.getClass()) : that.mValuesMap != null )
    {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mOutputStream != null ? mOutputStream.hashCode() : 0;
    result = 31 * result + (mQuotaField != null ? mQuotaField.hashCode() : 0);
    result = 31 * result + (mDateFormat != null ? mDateFormat.hashCode() : 0);
    result = 31 * result + (mLabels != null ? mLabels.hashCode() : 0);
    result = 31 * result + (mValuesMap != null ? mValuesMap.hashCode() : 0);
    return result;
  }
}

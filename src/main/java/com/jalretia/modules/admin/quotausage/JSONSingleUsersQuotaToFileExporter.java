/*
 * Builds a chart-style JSON document for one quota field across all users over time. addQuotaUsage
 * records one label per distinct dd/MM/yyyy day. For each UserQuotaUsage, it stores the chosen
 * field's value from usage.toJSON at that day's label index, keyed by getName(). write emits
 * {"data":[{"label":name,"data":[values]},...],"labels":[days]}. Labels and value lists share
 * indexing, so labels keep first-seen order.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONSingleUsersQuotaToFileExporter implements QuotaToFileExporter
{
  private final OutputStream mOutputStream;
  /**
   * Supplies the JSON key looked up in each UserQuotaUsage.toJSON result.
   */
  private final QuotaField mQuotaField;
  private final SimpleDateFormat mDateFormat;

  /**
   * Maps each user name to its value series. A list is padded only up to the day being added, so a
   * user absent from the latest days has fewer entries than there are labels.
   */
  private final Map<String, ArrayList<Object>> mValuesMap;
  /**
   * Distinct formatted days in first-seen order. A day's position here is its index in every
   * user's value list.
   */
  private final ArrayList<String> mLabels;

  public JSONSingleUsersQuotaToFileExporter(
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
    Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
    throws IOException
  {
    // The label is added once per distinct formatted day, and each user holds one value per label.
    // Repeated calls for the same day replace that day's value.
    addLabel(date);
    // addLabel has just ensured the day is present, so labelIndex is never negative.
    int labelIndex = mLabels.indexOf(mDateFormat.format(date));
    List<UserQuotaUsage> quotaUsersUsage = quotaUsage.quotaUsageList;
    for( UserQuotaUsage usage : quotaUsersUsage )
    {
      // Series are keyed by getName() and indexed by label, so two usages with the same name in one
      // call share one value. Days on which a user has no value stay null.
      if( !mValuesMap.keySet().contains(usage.getName()) )
      {
        mValuesMap.put(usage.getName(), new ArrayList<Object>());
      }
      ArrayList<Object> values = mValuesMap.get(usage.getName());
      while( values.size() <= labelIndex )
      {
        values.add(null);
      }
      // Stores whatever JSONObject.get returns for the resolved key in the user's freshly built
      // JSON.
      values.set(labelIndex, usage.toJSON().get(mQuotaField.getFieldName()));
    }
  }

  @Override
  public void write()
    throws IOException
  {
    // Each series' data[i] pairs with labels[i]. Series follow the map's iteration order.
    JSONObject result = new JSONObject();
    JSONArray labels = new JSONArray(mLabels);
    JSONArray data = new JSONArray();
    JSONArray userData;
    JSONObject userObject;
    for( String userName : mValuesMap.keySet() )
    {
      userData = new JSONArray(mValuesMap.get(userName));
      userObject = new JSONObject();
      userObject.put("label", userName);
      userObject.put("data", userData);
      data.add(userObject);
    }
    result.put("data", data);
    result.put("labels", labels);
    mOutputStream.write(result.toString().getBytes("UTF-8"));
  }

  private void addLabel(Date date)
  {
    // Formats the date twice with the same pattern, so the checked and stored strings are equal.
    if( !mLabels.contains(mDateFormat.format(date)) )
    {
      mLabels.add(mDateFormat.format(date));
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

    final JSONSingleUsersQuotaToFileExporter that = (JSONSingleUsersQuotaToFileExporter)o;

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
    result = 31 * result + (mValuesMap != null ? mValuesMap.hashCode() : 0);
    result = 31 * result + (mLabels != null ? mLabels.hashCode() : 0);
    return result;
  }
}

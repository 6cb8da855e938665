/*
 * Pivots one chosen quota field into a table of users by day, keyed by user name. addQuotaUsage
 * maps each call's dd/MM/yyyy label to a column index and stores every listed user's field value
 * there. write() then outputs the whole table at once. Row order is the order in which users first
 * appear, and column order the order in which days first appear. The headersAlreadyPrinted flag is
 * not used.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.modules.admin.UserQuotaUsage;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of every user over the days: a header line "name" plus one column per day, then one
 * line per user with the field's value of each day. Everything is written in write().
 */
public class CSVUsersExporterWithSelectedData implements QuotaToFileExporter
{
  private final OutputStream     mOutputStream;
  private final QuotaField       mQuotaField;
  private final SimpleDateFormat mDateFormat;

  private final List<String>                    mLabels;
  private final Map<String, ArrayList<Object>>  mValuesMap;

  public CSVUsersExporterWithSelectedData(OutputStream outputStream, QuotaField quotaField)
  {
    mOutputStream = outputStream;
    mQuotaField = quotaField;
    mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    mLabels = new ArrayList<String>();
    mValuesMap = new LinkedHashMap<String, ArrayList<Object>>();
  }

  @Override
  public void addQuotaUsage(
    Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted)
    throws IOException
  {
    String label = mDateFormat.format(date);
    if( !mLabels.contains(label) )
    {
      mLabels.add(label);
    }
    int index = mLabels.indexOf(label);
    for( UserQuotaUsage usage : quotaUsage.quotaUsageList )
    {
      ArrayList<Object> values = mValuesMap.get(usage.getName());
      if( values == null )
      {
        values = new ArrayList<Object>();
        mValuesMap.put(usage.getName(), values);
      }
      while( values.size() <= index )
      {
        // Padding with empty strings means that a user first seen at index 3 gets three blank
        // cells before its value.
        values.add("");
      }
      values.set(index, usage.toJSON().get(mQuotaField.getFieldName()));
    }
  }

  @Override
  public void write()
    throws IOException
  {
    StringBuilder builder = new StringBuilder("name");
    for( String label : mLabels )
    {
      builder.append(",").append(label);
    }
    builder.append("\n");
    for( Map.Entry<String, ArrayList<Object>> entry : mValuesMap.entrySet() )
    {
      builder.append(entry.getKey());
      List<Object> values = entry.getValue();
      for( int i = 0; i < mLabels.size(); i++ )
      {
        // Users missing from later days have shorter lists. The bound check fills those trailing
        // columns with blanks, so every row has as many fields as the header.
        builder.append(",").append(i < values.size() ? values.get(i) : "");
      }
      builder.append("\n");
    }
    mOutputStream.write(builder.toString().getBytes("UTF-8"));
  }
}

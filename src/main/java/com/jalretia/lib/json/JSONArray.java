package com.jalretia.lib.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A JSON array: a list of values (String, Boolean, Number, JSONObject, JSONArray or null),
 * parsed from and printed as JSON text with org.json. Maps, collections and arrays put into it
 * are stored as JSONObject and JSONArray. The typed getters that convert throw JSONException for
 * a missing index or a value of another type.
 */
public class JSONArray extends ArrayList<Object>
{
  public JSONArray()
  {
  }

  public JSONArray(String source) throws JSONException
  {
    try
    {
      JSONObject.fromOrg(new org.json.JSONArray(source), this);
    }
    catch (RuntimeException ex)
    {
      throw new JSONException(ex.getMessage(), ex);
    }
  }

  public JSONArray(Collection<?> collection)
  {
    for (Object element : collection)
    {
      put(element);
    }
  }

  public static JSONArray fromString(String source) throws JSONException
  {
    return new JSONArray(source);
  }

  /**
   * Appends the value and returns this array.
   */
  public JSONArray put(Object value)
  {
    add(value == null ? null : JSONObject.toJsonValue(value));
    return this;
  }

  public int length()
  {
    return size();
  }

  public Object opt(int index)
  {
    return index >= 0 && index < size() ? get(index) : null;
  }

  public boolean isNull(int index)
  {
    return opt(index) == null;
  }

  /**
   * The value's text, or null when the index holds none, as JSONObject.getString does for a key.
   */
  public String getString(int index)
  {
    Object value = opt(index);
    return value == null ? null : value.toString();
  }

  public int getInt(int index) throws JSONException
  {
    return JSONObject.toNumber(Integer.toString(index), require(index)).intValue();
  }

  public int getInteger(int index) throws JSONException
  {
    return getInt(index);
  }

  public long getLong(int index) throws JSONException
  {
    return JSONObject.toNumber(Integer.toString(index), require(index)).longValue();
  }

  public double getDouble(int index) throws JSONException
  {
    return JSONObject.toNumber(Integer.toString(index), require(index)).doubleValue();
  }

  public boolean getBoolean(int index) throws JSONException
  {
    Object value = require(index);
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
    {
      return Boolean.parseBoolean(value.toString());
    }
    throw new JSONException("JSONArray[" + index + "] is not a Boolean.");
  }

  /**
   * The object at index, or null when the index holds none, as optJSONObject.
   */
  public JSONObject getJSONObject(int index)
  {
    Object value = opt(index);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  public JSONObject optJSONObject(int index)
  {
    Object value = opt(index);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  public String join(String separator)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < size(); i++)
    {
      if (i > 0)
      {
        builder.append(separator);
      }
      builder.append(org.json.JSONObject.valueToString(JSONObject.toOrg(get(i))));
    }
    return builder.toString();
  }

  @Override
  public String toString()
  {
    return JSONObject.toOrg(this).toString();
  }

  private Object require(int index) throws JSONException
  {
    Object value = opt(index);
    if (value == null)
    {
      throw new JSONException("JSONArray[" + index + "] not found.");
    }
    return value;
  }
}

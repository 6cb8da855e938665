package com.jalretia.lib.json;

import com.jalretia.lib.Container;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: a map of names to values (String, Boolean, Number, JSONObject, JSONArray or
 * null), parsed from and printed as JSON text with org.json. Maps, collections, arrays and
 * Containers put into it are stored as JSONObject and JSONArray. The typed getters that convert
 * (getInt, getLong, getJSONObject ...) throw JSONException for a missing key or a value of
 * another type; get and getString return null for a missing key.
 */
public class JSONObject extends AbstractMap<String, Object>
{
  private final Map<String, Object> mPrivateMap = new LinkedHashMap<>();

  public JSONObject()
  {
  }

  public JSONObject(String source) throws JSONException
  {
    try
    {
      fromOrg(new org.json.JSONObject(source), this);
    }
    catch (RuntimeException ex)
    {
      throw new JSONException(ex.getMessage(), ex);
    }
  }

  public JSONObject(Map<?, ?> map)
  {
    for (Map.Entry<?, ?> entry : map.entrySet())
    {
      put(String.valueOf(entry.getKey()), entry.getValue());
    }
  }

  /**
   * Copies the named entries of another object; names it lacks are skipped.
   */
  public JSONObject(JSONObject source, String[] names)
  {
    for (String name : names)
    {
      if (source.containsKey(name))
      {
        put(name, source.get(name));
      }
    }
  }

  /**
   * Copies a container: nested containers become JSONObjects and lists JSONArrays.
   */
  public JSONObject(Container container)
  {
    for (Map.Entry<String, Object> entry : container)
    {
      put(entry.getKey(), entry.getValue());
    }
  }

  public static JSONObject fromString(String source) throws JSONException
  {
    return new JSONObject(source);
  }

  public Map<String, Object> getPrivateMap()
  {
    return mPrivateMap;
  }

  /**
   * Stores the value and returns this object; a null value removes the key.
   */
  @Override
  public JSONObject put(String key, Object value)
  {
    if (value == null)
    {
      mPrivateMap.remove(key);
    }
    else
    {
      mPrivateMap.put(key, toJsonValue(value));
    }
    return this;
  }

  @Override
  public Object get(Object key)
  {
    return mPrivateMap.get(key);
  }

  @Override
  public boolean containsKey(Object key)
  {
    return mPrivateMap.containsKey(key);
  }

  @Override
  public Object remove(Object key)
  {
    return mPrivateMap.remove(key);
  }

  @Override
  public Set<String> keySet()
  {
    return mPrivateMap.keySet();
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet()
  {
    return mPrivateMap.entrySet();
  }

  @Override
  public int size()
  {
    return mPrivateMap.size();
  }

  @Override
  public void clear()
  {
    mPrivateMap.clear();
  }

  public boolean has(String key)
  {
    return mPrivateMap.containsKey(key);
  }

  public boolean isNull(String key)
  {
    return mPrivateMap.get(key) == null;
  }

  public int length()
  {
    return mPrivateMap.size();
  }

  public Iterator<String> keys()
  {
    return mPrivateMap.keySet().iterator();
  }

  public String[] getNames()
  {
    return mPrivateMap.keySet().toArray(new String[0]);
  }

  /**
   * The value's text, or null when the key is missing.
   */
  public String getString(String key)
  {
    Object value = mPrivateMap.get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String key) throws JSONException
  {
    Object value = require(key);
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if ("true".equalsIgnoreCase(value.toString()))
    {
      return true;
    }
    if ("false".equalsIgnoreCase(value.toString()))
    {
      return false;
    }
    throw wrongType(key, "a Boolean");
  }

  public int getInt(String key) throws JSONException
  {
    return toNumber(key, require(key)).intValue();
  }

  public long getLong(String key) throws JSONException
  {
    return toNumber(key, require(key)).longValue();
  }

  public JSONObject getJSONObject(String key) throws JSONException
  {
    Object value = require(key);
    if (value instanceof JSONObject)
    {
      return (JSONObject) value;
    }
    // request parameters reach the handlers as text: an object comes as its JSON form
    if (value instanceof String && ((String) value).trim().startsWith("{"))
    {
      return new JSONObject((String) value);
    }
    throw wrongType(key, "a JSONObject");
  }

  /**
   * As castToJSONArray, and the JSON text of an array is read as that array: request fields such
   * as "targetServers" come as an array, as its text, as one value or not at all.
   */
  public JSONArray getJSONArray(String key) throws JSONException
  {
    Object value = opt(key);
    // request parameters reach the handlers as text: an array comes as its JSON form
    if (value instanceof String && ((String) value).trim().startsWith("["))
    {
      return new JSONArray((String) value);
    }
    return castToJSONArray(key);
  }

  /**
   * The value as an array, for attributes that hold one value or many: an array is returned as it
   * is, a single value as an array of one, and a missing or null value as an empty array.
   */
  public JSONArray castToJSONArray(String key)
  {
    Object value = opt(key);
    if (value instanceof JSONArray)
    {
      return (JSONArray) value;
    }
    JSONArray array = new JSONArray();
    if (value != null)
    {
      array.put(value);
    }
    return array;
  }

  public Object opt(String key)
  {
    return mPrivateMap.get(key);
  }

  public String optString(String key)
  {
    return optString(key, "");
  }

  public String optString(String key, String defaultValue)
  {
    Object value = mPrivateMap.get(key);
    return value == null ? defaultValue : value.toString();
  }

  public boolean optBoolean(String key)
  {
    return optBoolean(key, false);
  }

  public boolean optBoolean(String key, boolean defaultValue)
  {
    try
    {
      return getBoolean(key);
    }
    catch (JSONException ex)
    {
      return defaultValue;
    }
  }

  public int optInt(String key, int defaultValue)
  {
    try
    {
      return getInt(key);
    }
    catch (JSONException ex)
    {
      return defaultValue;
    }
  }

  public long optLong(String key)
  {
    return optLong(key, 0L);
  }

  public long optLong(String key, long defaultValue)
  {
    try
    {
      return getLong(key);
    }
    catch (JSONException ex)
    {
      return defaultValue;
    }
  }

  public JSONObject optJSONObject(String key)
  {
    Object value = mPrivateMap.get(key);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  public JSONArray optJSONArray(String key)
  {
    Object value = mPrivateMap.get(key);
    return value instanceof JSONArray ? (JSONArray) value : null;
  }

  public static String quote(String value)
  {
    return org.json.JSONObject.quote(value);
  }

  /**
   * Compact JSON text.
   */
  @Override
  public String toString()
  {
    return toOrg(this).toString();
  }

  public String toString(int indentFactor) throws JSONException
  {
    try
    {
      return ((org.json.JSONObject) toOrg(this)).toString(indentFactor);
    }
    catch (RuntimeException ex)
    {
      throw new JSONException(ex.getMessage(), ex);
    }
  }

  private Object require(String key) throws JSONException
  {
    Object value = mPrivateMap.get(key);
    if (value == null)
    {
      throw new JSONException("JSONObject[" + quote(key) + "] not found.");
    }
    return value;
  }

  private JSONException wrongType(String key, String type)
  {
    return new JSONException("JSONObject[" + quote(key) + "] is not " + type + ".");
  }

  static Number toNumber(String key, Object value) throws JSONException
  {
    if (value instanceof Number)
    {
      return (Number) value;
    }
    try
    {
      return new java.math.BigDecimal(value.toString().trim());
    }
    catch (NumberFormatException ex)
    {
      throw new JSONException("JSON value [" + key + "] is not a number.");
    }
  }

  /**
   * Maps, collections, arrays and containers become JSONObject and JSONArray, a Calendar its time
   * in milliseconds; other values are kept as they are.
   */
  static Object toJsonValue(Object value)
  {
    if (value instanceof JSONObject || value instanceof JSONArray)
    {
      return value;
    }
    if (value instanceof Map)
    {
      return new JSONObject((Map<?, ?>) value);
    }
    if (value instanceof Container)
    {
      return new JSONObject((Container) value);
    }
    if (value instanceof Collection)
    {
      return new JSONArray((Collection<?>) value);
    }
    if (value instanceof Calendar)
    {
      return ((Calendar) value).getTimeInMillis();
    }
    if (value.getClass().isArray())
    {
      JSONArray array = new JSONArray();
      for (int i = 0; i < Array.getLength(value); i++)
      {
        array.put(Array.get(value, i));
      }
      return array;
    }
    return value;
  }

  static Object toOrg(Object value)
  {
    if (value == null)
    {
      return org.json.JSONObject.NULL;
    }
    if (value instanceof JSONObject)
    {
      org.json.JSONObject object = new org.json.JSONObject();
      for (Map.Entry<String, Object> entry : ((JSONObject) value).entrySet())
      {
        object.put(entry.getKey(), toOrg(entry.getValue()));
      }
      return object;
    }
    if (value instanceof JSONArray)
    {
      org.json.JSONArray array = new org.json.JSONArray();
      for (Object element : (JSONArray) value)
      {
        array.put(toOrg(element));
      }
      return array;
    }
    return value;
  }

  static Object fromOrg(Object value)
  {
    if (value instanceof org.json.JSONObject)
    {
      return fromOrg((org.json.JSONObject) value, new JSONObject());
    }
    if (value instanceof org.json.JSONArray)
    {
      return fromOrg((org.json.JSONArray) value, new JSONArray());
    }
    return org.json.JSONObject.NULL.equals(value) ? null : value;
  }

  static JSONObject fromOrg(org.json.JSONObject source, JSONObject target)
  {
    for (String key : source.keySet())
    {
      target.mPrivateMap.put(key, fromOrg(source.get(key)));
    }
    return target;
  }

  static JSONArray fromOrg(org.json.JSONArray source, JSONArray target)
  {
    for (Object element : source)
    {
      target.add(fromOrg(element));
    }
    return target;
  }
}

/*
 * Stand-in for the host mail server's ZAL layer: Metadata, a map of string keys to strings,
 * numbers, nested maps and lists, in the host's encoding (Utils.encode and Utils.decode) when it
 * is stored. toString() gives the encoded form; an empty or null string decodes to an empty map.
 */
package org.openzal.zal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Metadata
{
  private final Map<String, Object> mMap;

  public Metadata()
  {
    mMap = new LinkedHashMap<String, Object>();
  }

  public Metadata(String encoded)
  {
    this();
    if (encoded != null && !encoded.isEmpty())
    {
      mMap.putAll(Utils.decode(encoded));
    }
  }

  Metadata(Map<String, ?> map)
  {
    this();
    mMap.putAll(map);
  }

  Map<String, Object> asMap()
  {
    return mMap;
  }

  public boolean containsKey(String key)
  {
    return mMap.containsKey(key);
  }

  public Set<String> keySet()
  {
    return mMap.keySet();
  }

  public String get(String key)
  {
    Object value = mMap.get(key);
    return value == null ? null : value.toString();
  }

  public String get(String key, String defaultValue)
  {
    String value = get(key);
    return value == null ? defaultValue : value;
  }

  public long getLong(String key, long defaultValue)
  {
    Object value = mMap.get(key);
    if (value instanceof Number)
    {
      return ((Number) value).longValue();
    }
    if (value instanceof String && !((String) value).isEmpty())
    {
      return Long.parseLong((String) value);
    }
    return defaultValue;
  }

  @SuppressWarnings("unchecked")
  Metadata getMap(String key)
  {
    Object value = mMap.get(key);
    return value instanceof Map ? new Metadata((Map<String, ?>) value) : null;
  }

  @SuppressWarnings("unchecked")
  public MetadataList getList(String key)
  {
    Object value = mMap.get(key);
    return value instanceof List ? new MetadataList((List<Object>) value) : null;
  }

  public Metadata put(String key, String value)
  {
    return putObject(key, value);
  }

  public Metadata put(String key, long value)
  {
    return putObject(key, value);
  }

  public Metadata put(String key, MetadataList value)
  {
    return putObject(key, value == null ? null : value.asList());
  }

  Metadata put(String key, Metadata value)
  {
    return putObject(key, value == null ? null : value.asMap());
  }

  private Metadata putObject(String key, Object value)
  {
    if (value == null)
    {
      mMap.remove(key);
    }
    else
    {
      mMap.put(key, value);
    }
    return this;
  }

  void remove(String key)
  {
    mMap.remove(key);
  }

  @Override
  public String toString()
  {
    return Utils.encode(mMap);
  }
}

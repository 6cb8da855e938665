/*
 * Stores a container's values in a map and reads them back with type checks. Every getter goes
 * through get, which throws MetadataKeyNotFoundError for a missing key; the typed getters then
 * throw MetadataKeyInvalidTypeFoundError for a value of another type, and the number getters also
 * accept numeric text. Each opt method checks has first, so only an absent key gives the default,
 * while a present key with a wrong type or a null value still throws. toPlain turns the container
 * into plain maps and lists for the JSON output and for equals and hashCode.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Container kept in a map. Lists are stored as the typed ContainerList classes; numbers put as
 * longs can be read back as ints or doubles.
 */
public class ContainerImpl implements Container
{
  private static final ObjectMapper sObjectMapper = new ObjectMapper();

  protected final Map<String, Object> mContainerMap;

  public ContainerImpl()
  {
    // A HashMap keeps no insertion order, so keys come out of iteration and JSON in hash order.
    this(new HashMap<>());
  }

  public ContainerImpl(Map<String, Object> map)
  {
    // The map is kept as given, not copied, so changes made through the caller's reference show up
    // here and the reverse.
    mContainerMap = map;
  }

  @Override
  public Set<String> keySet()
  {
    return mContainerMap.keySet();
  }

  @Override
  public Iterator<Map.Entry<String, Object>> iterator()
  {
    return mContainerMap.entrySet().iterator();
  }

  @Override
  public Object get(String key)
  {
    // Testing containsKey rather than a null result lets a key put with null read back as null
    // instead of counting as missing.
    if (!mContainerMap.containsKey(key))
    {
      throw new MetadataKeyNotFoundError(key);
    }
    return mContainerMap.get(key);
  }

  /**
   * A number, or the text of one (as rows and requests may carry it), like org.json's getters.
   */
  private Number number(String key)
  {
    Object value = get(key);
    // Numeric text is trimmed and parsed, so " 42 " reads as 42 and "4.7" read with getInt gives
    // 4; text such as "abc" throws the invalid type error.
    if (value instanceof String)
    {
      try
      {
        return new java.math.BigDecimal(((String) value).trim());
      }
      catch (NumberFormatException e)
      {
        throw new MetadataKeyInvalidTypeFoundError(key);
      }
    }
    // Anything other than text must be a Number, so a Boolean, for one, throws the invalid type
    // error.
    return get(key, Number.class);
  }

  private <T> T get(String key, Class<T> type)
  {
    Object value = get(key);
    // isInstance is false for null, so a key holding null fails every typed getter.
    if (!type.isInstance(value))
    {
      throw new MetadataKeyInvalidTypeFoundError(key);
    }
    return type.cast(value);
  }

  @Override
  public String getString(String key)
  {
    return get(key, String.class);
  }

  @Override
  public String optString(String key, String defaultValue)
  {
    return has(key) ? getString(key) : defaultValue;
  }

  @Override
  public void putString(String key, String value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public boolean getBoolean(String key)
  {
    return get(key, Boolean.class);
  }

  @Override
  public boolean optBoolean(String key, boolean defaultValue)
  {
    return has(key) ? getBoolean(key) : defaultValue;
  }

  @Override
  public void putBoolean(String key, boolean value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public long getLong(String key)
  {
    return number(key).longValue();
  }

  @Override
  public long optLong(String key, long defaultValue)
  {
    return has(key) ? getLong(key) : defaultValue;
  }

  @Override
  public void putLong(String key, long value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public int getInt(String key)
  {
    // intValue narrows a long to its low 32 bits: putLong("n", 4294967301L) then getInt("n") gives
    // 5, as 4294967301 is 2^32 + 5.
    return number(key).intValue();
  }

  @Override
  public int optInt(String key, int defaultValue)
  {
    return has(key) ? getInt(key) : defaultValue;
  }

  @Override
  public double getDouble(String key)
  {
    return number(key).doubleValue();
  }

  @Override
  public double optDouble(String key, double defaultValue)
  {
    return has(key) ? getDouble(key) : defaultValue;
  }

  @Override
  public void putDouble(String key, double value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public Container getContainer(String key)
  {
    return get(key, Container.class);
  }

  @Override
  public Container optContainer(String key, Container defaultValue)
  {
    return has(key) ? getContainer(key) : defaultValue;
  }

  @Override
  public void putContainer(String key, Container value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterable<String> getListString(String key)
  {
    // Only the value's being an Iterable is checked, not its elements; a list of longs read
    // through getListString passes here and fails with a ClassCastException where an element is
    // used as a String.
    return get(key, Iterable.class);
  }

  @Override
  public Iterable<String> optListString(String key, Iterable<String> defaultValue)
  {
    return has(key) ? getListString(key) : defaultValue;
  }

  @Override
  public void putListString(String key, ContainerList<String> value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putListString(String key, Iterable<String> value)
  {
    // A plain Iterable is stored wrapped in a ContainerListString, the typed list class used for
    // string lists.
    mContainerMap.put(key, new ContainerListString(value));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Container> getListContainer(String key)
  {
    return get(key, Iterable.class);
  }

  @Override
  public Iterable<Container> optListContainer(String key, Iterable<Container> defaultValue)
  {
    return has(key) ? getListContainer(key) : defaultValue;
  }

  @Override
  public void putListContainer(String key, ContainerList<Container> value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putListContainer(String key, Iterable<Container> value)
  {
    mContainerMap.put(key, new ContainerListContainer(value));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Long> getListLong(String key)
  {
    return get(key, Iterable.class);
  }

  @Override
  public Iterable<Long> optListLong(String key, Iterable<Long> defaultValue)
  {
    return has(key) ? getListLong(key) : defaultValue;
  }

  @Override
  public void putListLong(String key, ContainerList<Long> value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putListLong(String key, Iterable<Long> value)
  {
    mContainerMap.put(key, new ContainerListLong(value));
  }

  @Override
  public void putListInt(String key, Iterable<Integer> value)
  {
    // Each Integer is widened first, so the key holds the same ContainerListLong that putListLong
    // stores; a null element throws NullPointerException at longValue.
    List<Long> longs = new ArrayList<>();
    for (Integer element : value)
    {
      longs.add(element.longValue());
    }
    mContainerMap.put(key, new ContainerListLong(longs));
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Boolean> getListBoolean(String key)
  {
    return get(key, Iterable.class);
  }

  @Override
  public Iterable<Boolean> optListBoolean(String key, Iterable<Boolean> defaultValue)
  {
    return has(key) ? getListBoolean(key) : defaultValue;
  }

  @Override
  public void putListBoolean(String key, ContainerList<Boolean> value)
  {
    mContainerMap.put(key, value);
  }

  @Override
  public void putListBoolean(String key, Iterable<Boolean> value)
  {
    mContainerMap.put(key, new ContainerListBoolean(value));
  }

  @Override
  public void putList(String key, ContainerList list)
  {
    // The list is stored whatever its element type, with no check.
    mContainerMap.put(key, list);
  }

  @Override
  public String toJsonString()
  {
    try
    {
      // Nested containers and lists become maps and lists first, so the mapper writes plain JSON
      // objects and arrays.
      return sObjectMapper.writeValueAsString(toPlain(this));
    }
    catch (JsonProcessingException ex)
    {
      // A serialization failure yields null rather than an exception, so toString can return null
      // too.
      return null;
    }
  }

  @Override
  public String toPrettyJsonString()
  {
    try
    {
      return sObjectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(toPlain(this));
    }
    catch (JsonProcessingException ex)
    {
      return null;
    }
  }

  @Override
  public boolean has(String key)
  {
    return mContainerMap.containsKey(key);
  }

  @Override
  public void remove(String key)
  {
    mContainerMap.remove(key);
  }

  @Override
  public boolean isEmpty()
  {
    return mContainerMap.isEmpty();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Container))
    {
      return false;
    }
    // Equality compares plain forms, so a ContainerImpl can equal another Container class with the
    // same entries, but boxed types must match: putLong("a", 1) and putDouble("a", 1.0) give
    // unequal containers, since Long 1 does not equal Double 1.0.
    return Objects.equals(toPlain(this), toPlain(obj));
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(toPlain(this));
  }

  @Override
  public String toString()
  {
    return toJsonString();
  }

  /**
   * Copies containers into maps and container lists into lists, for printing and comparing.
   */
  static Object toPlain(Object value)
  {
    // Containers are tested before Iterable because a Container is itself an Iterable of entries
    // and would otherwise become a list of map entries.
    if (value instanceof Container)
    {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : (Container) value)
      {
        map.put(entry.getKey(), toPlain(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Iterable)
    {
      List<Object> list = new ArrayList<>();
      for (Object element : (Iterable<?>) value)
      {
        list.add(toPlain(element));
      }
      return list;
    }
    return value;
  }
}

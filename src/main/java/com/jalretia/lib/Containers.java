/*
 * Provides one shared, read-only empty Container through emptyContainer() and the EMPTY_CONTAINER
 * field. It holds no keys: each get-style lookup throws MetadataKeyNotFoundError naming the
 * requested key, each opt-style lookup hands back the caller's default unchanged, and each put
 * method throws UnsupportedOperationException. Callers can therefore read from it without null
 * checks but cannot fill it. It renders as "{}" in both plain and pretty form.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.MetadataKeyNotFoundError;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper class containing static Containers.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Containers
{
  /**
   * Private constructor since this class should not be instantiated.
   */
  private Containers()
  {
    
  }
  
  /**
   * An immutable concrete implementation of Container used for convenience.
   */
  public static Container EMPTY_CONTAINER = new Container()
  {
    @Override
    public boolean equals(Object obj)
    {
      // Equality is by emptiness, not identity: any Container whose isEmpty() is true compares
      // equal, so a freshly built container with no keys equals this one, while null and
      // non-Container objects fail the instanceof check and give false.
      if (obj instanceof Container)
      {
        return ((Container) obj).isEmpty();
      }
      return false;
    }
    
    @Override
    public Set<String> keySet()
    {
      // An empty key set and an empty iterator let loops over this container run zero times
      // without special cases.
      return Collections.emptySet();
    }
    
    @Override
    public Iterator<Map.Entry<String, Object>> iterator()
    {
      return Collections.emptyIterator();
    }
    
    @Override
    public Object get(String key)
    {
      // Strict reads fail rather than return null, since no key can exist; the other get methods
      // below follow the same rule.
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public String getString(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public String optString(String key, String defaultValue)
    {
      // Optional reads return the supplied default as is, even null; for example optString("name",
      // "x") yields "x".
      return defaultValue;
    }
    
    @Override
    public void putString(String key, String value)
    {
      // Writes are refused so the shared instance stays empty for every caller; each put override
      // below behaves the same way.
      throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean getBoolean(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public boolean optBoolean(String key, boolean defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putBoolean(String key, boolean value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public long getLong(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public long optLong(String key, long defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putLong(String key, long value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public int getInt(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public int optInt(String key, int defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public double getDouble(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public double optDouble(String keu, double defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putDouble(String key, double value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Container getContainer(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public Container optContainer(String key, Container defalutValue)
    {
      return defalutValue;
    }
    
    @Override
    public void putContainer(String key, Container value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Iterable<String> getListString(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public Iterable<String> optListString(String key, Iterable<String> defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putListString(String key, ContainerList<String> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putListString(String key, Iterable<String> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Iterable<Container> getListContainer(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public Iterable<Container> optListContainer(String key, Iterable<Container> defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putListContainer(String key, ContainerList<Container> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putListContainer(String key, Iterable<Container> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Iterable<Long> getListLong(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public Iterable<Long> optListLong(String key, Iterable<Long> defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putListLong(String key, ContainerList<Long> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putListLong(String key, Iterable<Long> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putListInt(String key, Iterable<Integer> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public Iterable<Boolean> getListBoolean(String key)
    {
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public Iterable<Boolean> optListBoolean(String key, Iterable<Boolean> defaultValue)
    {
      return defaultValue;
    }
    
    @Override
    public void putListBoolean(String key, ContainerList<Boolean> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void putListBoolean(String key, Iterable<Boolean> value)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public String toJsonString()
    {
      // Serializes to an empty JSON object, the same text toString gives.
      return "{}";
    }
    
    @Override
    public boolean has(String key)
    {
      // No key is ever present, so this is false for any input.
      return false;
    }
    
    @Override
    public void putList(String key, ContainerList list)
    {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public void remove(String key)
    {
      // Removal is treated like a lookup of an absent key, so it throws MetadataKeyNotFoundError
      // rather than doing nothing.
      throw new MetadataKeyNotFoundError(key);
    }
    
    @Override
    public boolean isEmpty()
    {
      // Always true; equals relies on this when the other side is this same instance.
      return true;
    }
    
    @Override
    public String toPrettyJsonString()
    {
      // Pretty output is just toString, "{}", since there is nothing to indent.
      return toString();
    }
    
    @Override
    public String toString()
    {
      return "{}";
    }
    
    @Override
    public int hashCode()
    {
      return super.hashCode();
    }
  };
  
  // Returns the same shared instance on every call, so no new Container is created.
  public static Container emptyContainer() {
    return EMPTY_CONTAINER;
  }
}

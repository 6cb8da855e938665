package com.jalretia.lib;

import java.util.Map;
import java.util.Set;

/**
 * A string-keyed map of typed values: strings, booleans, longs, doubles, nested containers and
 * lists of these. A get of a missing key throws MetadataKeyNotFoundError, an opt returns the
 * given default. It prints itself as JSON and JsonDeserializer reads that JSON back.
 */
public interface Container extends Iterable<Map.Entry<String, Object>>
{
  Set<String> keySet();

  Object get(String key);

  String getString(String key);

  String optString(String key, String defaultValue);

  void putString(String key, String value);

  boolean getBoolean(String key);

  boolean optBoolean(String key, boolean defaultValue);

  void putBoolean(String key, boolean value);

  long getLong(String key);

  long optLong(String key, long defaultValue);

  void putLong(String key, long value);

  int getInt(String key);

  int optInt(String key, int defaultValue);

  double getDouble(String key);

  double optDouble(String key, double defaultValue);

  void putDouble(String key, double value);

  Container getContainer(String key);

  Container optContainer(String key, Container defaultValue);

  void putContainer(String key, Container value);

  Iterable<String> getListString(String key);

  Iterable<String> optListString(String key, Iterable<String> defaultValue);

  void putListString(String key, ContainerList<String> value);

  void putListString(String key, Iterable<String> value);

  Iterable<Container> getListContainer(String key);

  Iterable<Container> optListContainer(String key, Iterable<Container> defaultValue);

  void putListContainer(String key, ContainerList<Container> value);

  void putListContainer(String key, Iterable<Container> value);

  Iterable<Long> getListLong(String key);

  Iterable<Long> optListLong(String key, Iterable<Long> defaultValue);

  void putListLong(String key, ContainerList<Long> value);

  void putListLong(String key, Iterable<Long> value);

  /**
   * The integers are stored as a list of longs.
   */
  void putListInt(String key, Iterable<Integer> value);

  Iterable<Boolean> getListBoolean(String key);

  Iterable<Boolean> optListBoolean(String key, Iterable<Boolean> defaultValue);

  void putListBoolean(String key, ContainerList<Boolean> value);

  void putListBoolean(String key, Iterable<Boolean> value);

  void putList(String key, ContainerList list);

  String toJsonString();

  String toPrettyJsonString();

  boolean has(String key);

  void remove(String key);

  boolean isEmpty();
}

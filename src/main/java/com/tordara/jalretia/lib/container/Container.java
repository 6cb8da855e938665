/*
 * String-keyed container backed by a HashMap, offering typed reads that throw when a key is
 * absent, chainable puts that unwrap value holders, and JSON output. Compact JSON uses a mapper
 * with the container module registered, while pretty JSON uses a plain mapper. Both return null on
 * any serialization failure. Equality and hashing depend only on the map contents.
 */
package com.tordara.jalretia.lib.container;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.tordara.fasterxml.jackson.datatype.container.ContainerModule;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.json.KindObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Container
    implements IContainer {

  private static final long serialVersionUID = 2477636520415349623L;
  private static final ObjectWriter sJsonWriter;

  static {
    // Built once and shared by all instances. The module is registered before the writer is taken,
    // because a writer keeps the mapper configuration it was created with.
    sJsonWriter = new KindObjectMapper()
        .registerModule(new ContainerModule())
        .writer();
  }

  private static final ObjectWriter sPrettyJsonWriter =
      new ObjectMapper().writerWithDefaultPrettyPrinter();

  /**
   * Jackson serializes this field under the name "privateMap".
   */
  @JsonProperty(value = "privateMap")
  protected final Map<String, Object> mContainerMap;

  {
    mContainerMap = new HashMap<>();
  }

  @Override
  public Set<String> keySet() {
    return mContainerMap.keySet();
  }

  @Override
  @Nonnull
  public Iterator<Map.Entry<String, Object>> iterator() {
    return mContainerMap.entrySet().iterator();
  }

  @Override
  @Nullable
  public <T> T get(String key) {
    // Presence is checked with containsKey, so a key mapped to null passes and returns null; only
    // an absent key throws.
    if (!has(key)) {
      throw new UnsupportedOperationException(key + " not found");
    }
    mContainerMap.get(key);
    try {
      @SuppressWarnings("unchecked")
      T ret = (T) mContainerMap.get(key);
      return ret;
    } catch (Exception e) {
      throw new UnsupportedOperationException(key + " invalid type", e);
    }
  }

  @Override
  public <T> T getOrDefault(String key, T defaultValue) {
    // Absent keys yield defaultValue, but a key stored with null returns null: with {a: null},
    // getOrDefault("a", 5) gives null.
    T value = null;
    try {
      value = get(key);
    } catch (Exception e) {
      return defaultValue;
    }
    return value;
  }

  @Override
  public IContainer put(String key, IContainer.Value value) {
    // Stores the unwrapped value, not the holder, and returns this so puts can be chained.
    mContainerMap.put(key, value.get());
    return this;
  }

  @Override
  public String toJsonString() {
    try {
      return sJsonWriter.writeValueAsString(mContainerMap);
    } catch (Exception ex) {
      // a serialization failure yields null
    }
    return null;
  }

  @Override
  public String toPrettyJsonString() {
    try {
      return sPrettyJsonWriter.writeValueAsString(mContainerMap);
    } catch (Exception ex) {
      // a serialization failure yields null
    }
    return null;
  }

  @Override
  public boolean has(String key) {
    return mContainerMap.containsKey(key);
  }

  @Override
  public void remove(String key) {
    mContainerMap.remove(key);
  }

  @Override
  public boolean isEmpty() {
    return mContainerMap.isEmpty();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else {
      try {
        // A non-Container argument makes the cast throw ClassCastException, which is caught and
        // treated as unequal.
        Container other = ((Container) obj);
        return Objects.equals(mContainerMap, other.mContainerMap);
      } catch (Exception e) {
        return false;
      }
    }
  }

  @Override
  public int hashCode() {
    // Hashes the same map that equals compares, so equal containers get equal hashes.
    return Objects.hash(mContainerMap);
  }
}

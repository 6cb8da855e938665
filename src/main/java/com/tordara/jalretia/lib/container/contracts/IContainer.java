/*
 * Defines a string-keyed container of mixed values that can be iterated as key/value entries,
 * rendered as compact or pretty JSON, and is Serializable; Jackson writes it through
 * ContainerSerializer. Writes go through put, which takes only a Value wrapper, so the from
 * factories fix which types can be stored. Reads use unchecked generic casts, so the caller's
 * expected type must match what was stored.
 */
package com.tordara.jalretia.lib.container.contracts;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tordara.fasterxml.jackson.datatype.container.ContainerSerializer;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

@JsonSerialize(using = ContainerSerializer.class)
public interface IContainer extends Iterable<Map.Entry<String, Object>>, Serializable{
  public Set<String> keySet();
  @Nonnull public Iterator<Map.Entry<String, Object>> iterator();

  @SuppressWarnings("unchecked")
  public <T> T get(String key);

  @SuppressWarnings("unchecked")
  public <T> T getOrDefault(String key, T defaultValue);

  @SuppressWarnings("unchecked")
  public IContainer put(String key, Value objectValue);

  public String toJsonString();

  public boolean has(String key);

  public void remove(String imei);

  public boolean isEmpty();

  public String toPrettyJsonString();

  /**
   * The private constructor means a Value comes only from a typed from overload; get casts without
   * checking, so a wrong target type fails with ClassCastException where the result is assigned.
   */
  public static class Value {
    private final Object mValue;

    private Value( Object value ) { mValue = value; }

    @SuppressWarnings("unchecked")
    public <E> E get() { return (E) mValue; }

    public static Value from( final String value ){ return new Value( value ); }
    public static Value from( final Long value ){ return new Value( value ); }
    public static Value from( final Boolean value ){ return new Value( value ); }
    public static Value from( final IContainer value ){ return new Value( value ); }
    public static Value from( final Float value ){ return new Value( value ); }
    public static Value from( final IContainerList<?> value ){ return new Value( value ); }
  }
}

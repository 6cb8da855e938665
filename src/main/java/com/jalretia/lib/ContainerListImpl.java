/*
 * Backs a typed list with an ArrayList; with get, set, add, remove and size overridden,
 * AbstractList makes it a full mutable list. Subclasses name the element type through getType, and
 * toJsonString prints the elements through ContainerImpl.toPlain, giving null if Jackson fails.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of container values of one type, named by getType, that prints itself as a JSON array.
 */
public abstract class ContainerListImpl<T> extends AbstractList<T> implements ContainerList<T>
{
  protected final List<T> mList;

  public ContainerListImpl()
  {
    mList = new ArrayList<T>();
  }

  public ContainerListImpl(Iterable<T> value)
  {
    // Elements are copied one by one, so later changes to the source iterable do not show in this
    // list.
    this();
    for (T element : value)
    {
      mList.add(element);
    }
  }

  public abstract String getType();

  @Override
  public T get(int index)
  {
    return mList.get(index);
  }

  @Override
  public T set(int index, T element)
  {
    return mList.set(index, element);
  }

  @Override
  public void add(int index, T element)
  {
    mList.add(index, element);
  }

  @Override
  public T remove(int index)
  {
    return mList.remove(index);
  }

  @Override
  public int size()
  {
    return mList.size();
  }

  @Override
  public String toJsonString()
  {
    try
    {
      return new ObjectMapper().writeValueAsString(ContainerImpl.toPlain(this));
    }
    catch (JsonProcessingException ex)
    {
      return null;
    }
  }

  @Override
  public String toString()
  {
    return toJsonString();
  }
}

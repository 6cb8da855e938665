package com.jalretia.lib;

import com.jalretia.lib.filters.FilterPassAll;

import java.util.Objects;

import org.openzal.zal.lib.Filter;

/**
 * Keeps only the elements equal to the given value; those kept are passed to the child filter.
 */
public class FilterIsEqualTo<T> implements Filter<T>
{
  private final T mValue;
  private Filter<T> mChildFilter = new FilterPassAll<T>();

  public FilterIsEqualTo(T value)
  {
    mValue = value;
  }

  @Override
  public boolean filterOut(T element)
  {
    return !Objects.equals(mValue, element) || mChildFilter.filterOut(element);
  }

  @Override
  public void setChildFilter(Filter<T> filter)
  {
    mChildFilter = filter;
  }
}

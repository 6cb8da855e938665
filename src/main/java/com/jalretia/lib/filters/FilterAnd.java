/*
 * Combines filters so an item is excluded as soon as any of them excludes it. Items that every
 * filter keeps go to the child filter.
 */
package com.jalretia.lib.filters;

import java.util.Arrays;
import java.util.Collection;

import org.openzal.zal.lib.Filter;

public class FilterAnd<T> implements Filter<T>
{
  private Collection<Filter<T>> mFilters;
  private Filter<T> mFilter;

  public FilterAnd(Filter<T> ... filter)
  {
    // The filters run in the order given. With no arguments, only the child filter decides.
    mFilters = Arrays.asList(filter);
    mFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(T itemInfo)
  {
    for(Filter<T> filter : mFilters)
    {
      boolean needToIgnore = filter.filterOut(itemInfo);
      // Stops at the first exclusion, so later filters are not evaluated for that item.
      if(needToIgnore)
        return true;
    }

    return mFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<T> filter)
  {
    mFilter = filter;
  }
}

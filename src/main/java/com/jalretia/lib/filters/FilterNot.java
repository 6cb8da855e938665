/*
 * Inverts a wrapped filter: items the wrapped filter would exclude are kept and passed to the
 * child, and items it keeps are excluded.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

public class FilterNot<T> implements Filter<T>
{
  private final Filter<T> mFilter;
  private Filter<T> mChildFilter;

  public FilterNot(
    Filter<T> filter
  )
  {
    mFilter = filter;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(T item)
  {
    // The wrapped filter's result includes its own child chain, so the whole chain is inverted.
    boolean filterOut = ( !mFilter.filterOut( item ) );
    if(filterOut)
    {
      return true;
    }

    return mChildFilter.filterOut( item );
  }

  @Override
  public void setChildFilter(Filter<T> filter)
  {
    mChildFilter = filter;
  }
}

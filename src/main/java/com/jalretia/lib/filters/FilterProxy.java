/*
 * Adapts a filter written for a supertype T to items of a subtype C, filtering an item out when
 * either the wrapped filter or the child filter rejects it.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

public class FilterProxy<T, C extends T> implements Filter<C>
{
   private final Filter<T> mFilter;
   private       Filter<C> mChildFilter;

   public FilterProxy(Filter<T> mFilter)
   {
      this.mFilter = mFilter;
      mChildFilter = new FilterPassAll<C>();
   }

   @Override
   public boolean filterOut(C aBoundInfo)
   {
      return mFilter.filterOut(aBoundInfo) ||  mChildFilter.filterOut(aBoundInfo) ;
   }

   @Override
   public void setChildFilter(Filter<C> aChildFilter)
   {
      mChildFilter = aChildFilter;
   }
}

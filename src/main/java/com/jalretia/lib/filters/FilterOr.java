/*
 * Combines several filters so that an item is kept when at least one of them keeps it, and a kept
 * item then goes to a replaceable child filter for the final verdict.
 */
package com.jalretia.lib.filters;

import java.util.Arrays;
import java.util.Collection;

import org.openzal.zal.lib.Filter;

public class FilterOr<T> implements Filter<T>
{
   private Collection<Filter<T>> mFilters;
   private Filter<T>             mFilter;

   public FilterOr(Filter<T>... filters)
   {
      mFilters = Arrays.asList(filters);
      mFilter = new FilterPassAll<T>();
   }

   @Override
   public boolean filterOut(T aBoundInfo)
   {
      for (Filter<T> filter : mFilters)
      {
         // The first filter that keeps the item stops the loop; with no filters at all, every item
         // is filtered out.
         if (!filter.filterOut(aBoundInfo))
         {
            return mFilter.filterOut(aBoundInfo);
         }
      }
      return true;
   }

   @Override
   public void setChildFilter(Filter<T> aChildFilter)
   {
      mFilter = aChildFilter;
   }
}

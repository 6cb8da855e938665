package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

/**
 * Filters out nothing; the end of a filter chain.
 */
public class FilterPassAll<T> implements Filter<T>
{
   @Override
   public boolean filterOut(T element)
   {
      return false;
   }

   @Override
   public void setChildFilter(Filter<T> filter)
   {
   }
}

/*
 * Shows a fixed block of filters ahead of those of a backing store and translates list positions
 * between the two views. With n static filters, combined index i maps to backing index i - n. The
 * static block cannot be removed, moved in front of or duplicated, and every change reaches only
 * the backing store.
 */
package com.jalretia.modules.mobile.easfilter.stores;

import com.jalretia.modules.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This implementation allows you to mix one or more static filters to be returned to the
 * client prepended to the ones of another store.
 */
public class MixedStaticFilterStore implements FilterStore
{
   final List<Filter> mStaticFilters;
   final FilterStore mFilterStore;

   public MixedStaticFilterStore(Filter[] filters, FilterStore store)
   {
      mFilterStore = store;
      // A fixed-size list view over the given array; this class only reads it.
      mStaticFilters = Arrays.asList(filters);
   }

   @Override
   public List<Filter> getAllFilters() throws IOException
   {
      ArrayList<Filter> filterList = new ArrayList<>();

      filterList.addAll(mStaticFilters);
      filterList.addAll(mFilterStore.getAllFilters());

      return filterList;
   }

   @Override
   public boolean addFilter(Filter filter) throws IOException
   {
      for (Filter currentFilter : mStaticFilters)
      {
         if (currentFilter.equals(filter))
         {
            // A filter equal to a static one is rejected without reaching the backing store.
            return false;
         }
      }
      return mFilterStore.addFilter(filter);
   }

   @Override
   public boolean removeFilter(Filter filter) throws IOException
   {
      return mFilterStore.removeFilter(filter);
   }

   @Override
   public void removeFilter(int position) throws IOException
   {
      // With 2 static filters, position 3 removes backing index 1, while position 0 or 1 throws.
      int adjustedPosition = position - mStaticFilters.size();
      if (adjustedPosition < 0)
      {
         throw new IndexOutOfBoundsException("Unable to remove a static filter.");
      }
      else
      {
         mFilterStore.removeFilter(adjustedPosition);
      }
   }

   @Override
   public void moveFilter(int fromPosition, int toPosition) throws IOException
   {
      if (toPosition < mStaticFilters.size())
      {
         throw new IndexOutOfBoundsException("Unable to move a filter before a static filter.");
      }
      else
      {
         mFilterStore.moveFilter(fromPosition - mStaticFilters.size(),
            toPosition - mStaticFilters.size());
      }
   }
}

/*
 * Implements each list operation as a read-modify-write over the full list: load it through
 * loadFilters, change it in memory, then pass the whole list to saveNewFilters. Subclasses supply
 * only those two steps. Nothing is saved when addFilter finds a duplicate or removeFilter finds no
 * match.
 */
package com.jalretia.modules.mobile.easfilter.stores;

import com.jalretia.modules.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public abstract class PersistentFilterStore implements FilterStore
{
   @Override
   public List<Filter> getAllFilters() throws IOException
   {
      return loadFilters();
   }

   @Override
   public boolean addFilter(Filter filter) throws IOException
   {
      // Copied so that appending works even when loadFilters returns an unmodifiable list.
      List<Filter> filterList = new LinkedList<>(getAllFilters());

      for (Filter currentFilter : filterList)
      {
         if (currentFilter.equals(filter))
         {
            return false;
         }
      }

      filterList.add(filter);
      saveNewFilters(filterList);
      return true;
   }

   @Override
   public boolean removeFilter(Filter filter) throws IOException
   {
      List<Filter> filterList = getAllFilters();
      boolean found = filterList.remove(filter);
      if (found)
      {
         saveNewFilters(filterList);
      }
      return found;
   }

   @Override
   public void removeFilter(int position) throws IOException
   {
      List<Filter> filterList = getAllFilters();
      // An out-of-range position throws from List.remove before anything is saved.
      filterList.remove(position);
      saveNewFilters(filterList);
   }

   protected abstract void saveNewFilters(List<Filter> filterList) throws IOException;

   protected abstract List<Filter> loadFilters() throws IOException;

   @Override
   public void moveFilter(int fromPosition, int toPosition) throws IOException
   {
      if (toPosition<0) throw new IndexOutOfBoundsException(toPosition+" is not a valid index.");

      List<Filter> filterList = getAllFilters();
      // toPosition counts after the removal, so moving 0 to 2 in [A, B, C] gives [B, C, A].
      Filter removedFilter = filterList.remove(fromPosition);
      filterList.add(toPosition, removedFilter);
      saveNewFilters(filterList);
   }
}

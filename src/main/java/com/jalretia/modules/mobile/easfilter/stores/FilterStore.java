package com.jalretia.modules.mobile.easfilter.stores;

import com.jalretia.modules.mobile.easfilter.Filter;

import java.io.IOException;
import java.util.List;

/**
 * Positions are zero-based indexes into the order returned by getAllFilters. Adding and removing
 * by filter rely on equals to detect duplicates.
 */
public interface FilterStore
{
   /**
    * Returns an ordered list of filters saved for the user.
    *
    * @return the list of filters or an empty list if there are none.
    */
   public List<Filter> getAllFilters() throws IOException;

   /**
    * Adds a new filter to the store.
    *
    * @param filter the new filter to add.
    * @return true if the filter was added, false if the filter was already present.
    */
   public boolean addFilter(Filter filter) throws IOException;

   /**
    * Removes a filter from the store.
    *
    * @param filter the filter to remove.
    * @return true if the filter was removed, false if it wasn't present.
    */
   public boolean removeFilter(Filter filter) throws IOException;

   /**
    * Removes a filter from the store using its position.
    *
    * @param position the position of the filter to remove.
    */
   public void removeFilter(int position) throws IOException;

   /**
    * Moves a filter using its position.
    *
    * @param fromPosition the original position of the filter.
    * @param toPosition the new position of the filter.
    */
   public void moveFilter(int fromPosition, int toPosition) throws IOException;
}

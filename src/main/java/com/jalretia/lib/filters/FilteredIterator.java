/*
 * Yields the elements of the wrapped iterator that the filter keeps, skipping those it filters
 * out. hasNext reads ahead to the next kept element and buffers it, and next hands that element
 * over and clears the buffer.
 */
package com.jalretia.lib.filters;

import org.openzal.zal.lib.Filter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the elements of another iterator that the filter does not filter out.
 */
public class FilteredIterator<T> implements Iterator<T>
{
   private final Filter<T>   mFilter;
   private final Iterator<T> mIterator;
   private       T           mNext;
   private       boolean     mHasNext = false;

   public FilteredIterator(Filter<T> filter, Iterator<T> iterator)
   {
      mFilter = filter;
      mIterator = iterator;
   }

   @Override
   public boolean hasNext()
   {
      // Repeated hasNext calls do not advance the source, because the flag stays true until next
      // consumes the buffered element.
      while (!mHasNext && mIterator.hasNext())
      {
         T element = mIterator.next();
         if (!mFilter.filterOut(element))
         {
            mNext = element;
            mHasNext = true;
         }
      }
      return mHasNext;
   }

   @Override
   public T next()
   {
      if (!hasNext())
      {
         throw new NoSuchElementException();
      }
      // Clearing the flag makes the next hasNext fetch a fresh element.
      mHasNext = false;
      T element = mNext;
      mNext = null;
      return element;
   }
}

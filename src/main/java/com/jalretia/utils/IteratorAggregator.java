/*
 * Chains several iterators into one that yields every element of the first, then the second, and
 * so on, skipping empty ones. mIteratorIterator walks the sources while mCurrentIterator is the
 * one being drained; with no arguments both are empty.
 */
package com.jalretia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IteratorAggregator<T> implements Iterator<T>
{
  private Iterator<Iterator<T>> mIteratorIterator;
  private Iterator<T>           mCurrentIterator;

  public IteratorAggregator()
  {
    mIteratorIterator = Collections.<Iterator<T>>emptyList().iterator();
    mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(final Collection<Iterator<T>> iterators)
  {
    mIteratorIterator = iterators.iterator();
    mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(final Iterator<T>... iterators)
  {
    mIteratorIterator = Arrays.asList(iterators).iterator();
    mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(final Iterable<T>... iterables)
  {
    // Each iterable's iterator() is taken at construction, not on first use.
    final List<Iterator<T>> iteratorList = new ArrayList<Iterator<T>>(iterables.length);
    for (final Iterable<T> iterable : iterables) {
      iteratorList.add(iterable.iterator());
    }
    mIteratorIterator = iteratorList.iterator();
    mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  public IteratorAggregator(final List<Iterator<T>> iteratorList)
  {
    mIteratorIterator = iteratorList.iterator();
    mCurrentIterator = Collections.<T>emptyList().iterator();
  }

  @Override
  public boolean hasNext()
  {
    // hasNext moves to later sources as a side effect; for sources [], [], [x] one call skips both
    // empty ones and leaves x's iterator current.
    if (mCurrentIterator.hasNext()) {
      return true;
    }
    while (mIteratorIterator.hasNext()) {
      mCurrentIterator = mIteratorIterator.next();
      if (mCurrentIterator.hasNext()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public T next()
      throws NoSuchElementException
  {
    // Going through hasNext lets next() cross into the following source.
    if (hasNext()) {
      return mCurrentIterator.next();
    }
    else {
      throw new NoSuchElementException();
    }
  }

  @Override
  public void remove()
      throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }
}

/*
 * Closing releases nothing, and next always throws NoSuchElementException, matching the Iterator
 * contract for exhausted iterators.
 */
package com.jalretia.lib;

import java.util.NoSuchElementException;

/**
 * A CloseableIterator with no elements.
 */
public class CloseableEmptyIterator<T> implements CloseableIterator<T>
{
  @Override
  public boolean hasNext()
  {
    return false;
  }

  @Override
  public T next()
  {
    throw new NoSuchElementException();
  }

  @Override
  public void close()
  {
  }
}

package com.jalretia.lib;

import java.util.Iterator;

/**
 * A CloseableIterator over a plain iterator, which holds nothing to release.
 */
public class CloseableIteratorStub<T> implements CloseableIterator<T>
{
  private final Iterator<T> mIterator;

  public CloseableIteratorStub(Iterator<T> iterator)
  {
    mIterator = iterator;
  }

  @Override
  public boolean hasNext()
  {
    return mIterator.hasNext();
  }

  @Override
  public T next()
  {
    return mIterator.next();
  }

  @Override
  public void close()
  {
  }
}

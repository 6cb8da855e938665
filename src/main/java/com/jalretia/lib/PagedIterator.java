/*
 * Flattens paged results into one iterator of converted items. Each page comes from queryNext,
 * called with null the first time and afterwards with the last raw item returned by next(). A page
 * used up with no item taken since the last query ends the iteration.
 */
package com.jalretia.lib;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nullable;

public class PagedIterator<R, T> implements Iterator<R>
{
  private final NextIteratorBuilder<T> mNextIteratorBuilder;
  private final ItemConverter<R, T> mItemParser;
  private boolean mIsFirstQuery;
  private Iterator<T> mIterator;
  private T mMarker;

  public PagedIterator(NextIteratorBuilder<T> nextIteratorFactory, ItemConverter<R, T> itemParser)
  {
    mNextIteratorBuilder = nextIteratorFactory;
    mItemParser = itemParser;
    mIterator = Collections.emptyIterator();
    mMarker = null;
    mIsFirstQuery = true;
  }

  @Override
  public boolean hasNext()
  {
    if (mIterator.hasNext()) {
      return true;
    }

    if (!mIsFirstQuery && mMarker == null) {
      return false;
    }

    // The marker is cleared after each query, so an empty page stops paging. For pages [a,b] then
    // [], consuming b queries with marker b, gets an empty page, and the recursive call returns
    // false.
    mIterator = mNextIteratorBuilder.queryNext(mMarker);
    mIsFirstQuery = false;
    mMarker = null;

    return hasNext();
  }

  @Override
  public R next()
  {
    // Only hasNext fetches pages, so callers must check it before each next().
    mMarker = mIterator.next();
    return mItemParser.convert(mMarker);
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  public interface ItemConverter<R, T>
  {
    R convert(T mMarker);
  }

  public interface NextIteratorBuilder<T>
  {
    Iterator<T> queryNext(@Nullable T marker);
  }
}

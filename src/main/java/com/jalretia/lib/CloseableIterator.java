package com.jalretia.lib;

import java.util.Iterator;

/**
 * An iterator that holds a resource until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable
{
  /**
   * Closes the iterator, ignoring any failure to do so.
   */
  default void closeQuietly()
  {
    ZEUtils.closeQuietly(this);
  }
}

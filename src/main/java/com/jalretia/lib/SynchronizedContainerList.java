package com.jalretia.lib;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class is SYNCRHONIZED, use it only in case of reads are much more than writes
 */
public abstract class SynchronizedContainerList<T> extends ContainerListImpl<T>
{

  public Iterator<T> iterator()
  {
    // Each call copies the whole list, and writes made afterwards are not seen by the iterator.
    return new ArrayList<T>(mList).iterator();
  }

}

/*
 * Keeps distinct elements in order of last add or get, so pop returns the least recently added or
 * fetched one; pop or get on a missing element throws RuntimeException.
 */
package com.jalretia.modules.powerstore;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class FifoSet<E> implements Iterable<E>
{
  private final LinkedHashSet<E> mList;

  public FifoSet()
  {
    mList = new LinkedHashSet<>();
  }

  public boolean add( E e )
  {
    // Adding an element again to a LinkedHashSet keeps its old position, so it is removed first to
    // move it to the tail.
    if ( mList.contains( e ) ) {
      mList.remove(e);
    }
    return mList.add( e );
  }

  public E pop()
  {
    if ( mList.isEmpty() ) {
      throw new RuntimeException();
    } else {
      Iterator<E> iterator = mList.iterator();
      E head = iterator.next();
      iterator.remove();
      return head;
    }
  }

  public boolean isEmpty()
  {
    return mList.isEmpty();
  }

  @Override public Iterator<E> iterator()
  {
    return mList.iterator();
  }

  public boolean remove( E digest )
  {
    return mList.remove(digest);
  }

  public E get( E e )
  {
    Iterator<E> iterator = mList.iterator();
    while (iterator.hasNext()){
      E v = iterator.next();
      if(v.equals(e)){
        // Returning right after the re-add means the iterator is not used again on the changed
        // set.
        iterator.remove();
        mList.add(v);
        return v;
      }
    }
    throw new RuntimeException();
  }

  public boolean contains( E e )
  {
    return mList.contains(e);
  }
}

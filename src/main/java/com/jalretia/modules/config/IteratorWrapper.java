package com.jalretia.modules.config;

import java.util.Iterator;

/**
 * Iterator that builds each element from the element of the wrapped iterator. An unchecked
 * exception of the builder leaves next() as it is; a checked one is wrapped in a RuntimeException.
 */
public class IteratorWrapper<S, T> implements Iterator<T>
{
  public interface ElementBuilder<S, T>
  {
    T build(S element) throws Exception;
  }

  public interface Mapper<S, T> extends ElementBuilder<S, T>
  {
    T map(S element) throws Exception;

    @Override
    default T build(S element) throws Exception
    {
      return map(element);
    }
  }

  private final Iterator<S>            mIterator;
  private final ElementBuilder<S, T>   mElementBuilder;

  public IteratorWrapper(Iterator<S> iterator, ElementBuilder<S, T> elementBuilder)
  {
    mIterator = iterator;
    mElementBuilder = elementBuilder;
  }

  @Override
  public boolean hasNext()
  {
    return mIterator.hasNext();
  }

  @Override
  public T next()
  {
    S element = mIterator.next();
    try
    {
      return mElementBuilder.build(element);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}

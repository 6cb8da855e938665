/*
 * Holds two final references of independent types, readable through either first()/second() or
 * getFirst()/getSecond(), and usable as a map key because equals and hashCode both use the two
 * values.
 */
package com.jalretia.lib;

import java.util.Objects;

/**
 * Two values kept together; equal when both values are equal.
 */
public class ZxPair<F, S>
{
  private final F mFirst;
  private final S mSecond;

  public ZxPair(F first, S second)
  {
    mFirst = first;
    mSecond = second;
  }

  public F first()
  {
    return mFirst;
  }

  public S second()
  {
    return mSecond;
  }

  public F getFirst()
  {
    return mFirst;
  }

  public S getSecond()
  {
    return mSecond;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ZxPair))
    {
      return false;
    }
    ZxPair<?, ?> other = (ZxPair<?, ?>) obj;
    // Objects.equals lets null values match null, and instanceof also accepts subclasses and pairs
    // of other type arguments holding equal values.
    return Objects.equals(mFirst, other.mFirst) && Objects.equals(mSecond, other.mSecond);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mFirst, mSecond);
  }

  @Override
  public String toString()
  {
    return "(" + mFirst + ", " + mSecond + ")";
  }
}

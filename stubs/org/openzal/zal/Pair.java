/*
 * Stand-in for the host mail server's ZAL layer: Pair, two values kept together.
 */
package org.openzal.zal;

import java.util.Objects;

public class Pair<F, S>
{
  private final F mFirst;
  private final S mSecond;

  public Pair(F first, S second)
  {
    mFirst = first;
    mSecond = second;
  }

  public Pair(com.zimbra.common.util.Pair<F, S> pair)
  {
    this(pair.getFirst(), pair.getSecond());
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
  public boolean equals(Object other)
  {
    return other instanceof Pair && Objects.equals(mFirst, ((Pair<?, ?>) other).mFirst)
      && Objects.equals(mSecond, ((Pair<?, ?>) other).mSecond);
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

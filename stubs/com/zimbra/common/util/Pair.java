/*
 * Stand-in for a class of the host mail server: its own Pair, two values kept together, which the
 * ZAL layer's Pair can be made from.
 */
package com.zimbra.common.util;

public class Pair<F, S>
{
  private final F mFirst;
  private final S mSecond;

  public Pair(F first, S second)
  {
    mFirst = first;
    mSecond = second;
  }

  public F getFirst()
  {
    return mFirst;
  }

  public S getSecond()
  {
    return mSecond;
  }
}

/*
 * Stand-in for the host mail server's ZAL layer: Filter, which tells whether an element is left
 * out, with an optional next filter in a chain.
 */
package org.openzal.zal.lib;

public interface Filter<T>
{
  boolean filterOut(T element);

  /*
   * Chained filters keep the next one; a filter that keeps none ignores it.
   */
  default void setChildFilter(Filter<T> filter)
  {
  }
}

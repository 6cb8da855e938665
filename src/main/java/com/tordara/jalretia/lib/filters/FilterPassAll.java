package com.tordara.jalretia.lib.filters;

/**
 * Filters out nothing; the end of a filter chain.
 */
public class FilterPassAll<T> implements Filter<T> {

  public boolean filterOut ( T element ) {
    return false;
  }

  public void setChildFilter ( Filter<T> filter ) {
  }
}

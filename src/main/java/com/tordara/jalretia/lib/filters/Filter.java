package com.tordara.jalretia.lib.filters;

/**
 * Filter interface
 * Every filter must implements this interface. A filter need a
 * input for filtering out and filters the input if the filter
 * match. If this filter does not match, the next filter can
 * filter out the input.
 * The input of a filter have to be generic.
 *
 * @param <T>
 */
public interface Filter<T> {
  /**
   * Filter out an file if this filter match.
   * If this filter does not match, the next filter filter
   * out the input.
   *
   * @param file
   */
  public boolean filterOut ( T file ) ;

  /**
   * Set next filter, this filter is used if this filter
   * does not match
   *
   * @param filter
   */
  public void setChildFilter ( Filter<T> filter );
}

package com.jalretia.lib;

/**
 * Represents a supplier of results.
 */
public interface ThrowingSupplier<A, E extends Throwable>
{
  /**
   * Gets a result.
   *
   * @return a result
   */
  A get() throws E;
}

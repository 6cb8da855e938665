/*
 * Consumes a value of type A and may throw a checked exception E.
 */
package com.jalretia.lib;

public interface ThrowingConsumer<A, E extends Exception>
{
  void accept(A value) throws E;
}

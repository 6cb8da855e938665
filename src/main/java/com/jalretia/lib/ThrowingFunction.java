/*
 * Maps a value of type A to B and may throw a checked exception E.
 */
package com.jalretia.lib;

public interface ThrowingFunction<A, B, E extends Exception>
{
  B apply(A value) throws E;
}

package com.jalretia.lib;

/**
 * Turns an object into its Container form.
 */
public interface Encoder<T>
{
  Container encode(T object);
}

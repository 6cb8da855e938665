package com.jalretia.lib.vfs;

/**
 * Value type of futures that complete without a result; its only value is null.
 */
public final class Null
{
  private Null()
  {
  }
}

package com.jalretia.lib.Error;

/**
 * A container key holds a value of another type than the one asked for.
 */
public class MetadataKeyInvalidTypeFoundError extends RuntimeException
{
  private static final String INVALID_TYPE = " has invalid type";

  public MetadataKeyInvalidTypeFoundError(String key)
  {
    super(key + INVALID_TYPE);
  }
}

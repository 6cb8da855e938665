/*
 * Unchecked exception whose message is the key followed by " not found".
 */
package com.jalretia.lib.Error;

public class MetadataKeyNotFoundError extends RuntimeException
{
  private static final String KEY_NOT_FOUND = " not found";

  public MetadataKeyNotFoundError(String key)
  {
    super(key + KEY_NOT_FOUND);
  }
}

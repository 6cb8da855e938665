/*
 * Unchecked exception whose message is the given key followed by " has invalid value".
 */
package com.tordara.jalretia.lib.Error;

public class MetadataInvalidValue extends RuntimeException {
  private static final String KEY_NOT_FOUND = " has invalid value";

  public MetadataInvalidValue(String key) {
    super(key + KEY_NOT_FOUND);
  }
}

/*
 * Unchecked error for a locked resource; its message names the endpoint and key.
 */
package com.jalretia.sproxyd.exception.http;

public class LockedResource extends SproxydException {

  private static final String ERROR = "Locked resource on endpoint %s key %s";

  public LockedResource(final String endpoint, final String key) {
    super(ERROR, endpoint, key);
  }
}

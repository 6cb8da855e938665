/*
 * Unchecked error for a 404 response; callers such as isPresent catch it.
 */
package com.jalretia.sproxyd.exception.http;

public class NotFound extends SproxydException {

  private static final String ERROR = "404 Not found on endpoint %s key %s";

  public NotFound(final String endpoint, final String key) {
    super(ERROR, endpoint, key);
  }
}

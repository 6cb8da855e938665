/*
 * Unchecked error for a 500 response; its message includes the endpoint and key.
 */
package com.jalretia.sproxyd.exception.http;

public class InternalServerError extends SproxydException {

  private static final String ERROR = "500 internal server error on endpoint %s key %s";

  public InternalServerError(final String endpoint, final String key) {
    super(ERROR, endpoint, key);
  }
}

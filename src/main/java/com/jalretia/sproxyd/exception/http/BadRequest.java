/*
 * Unchecked error for a 400 response; the message names the endpoint and key.
 */
package com.jalretia.sproxyd.exception.http;

public class BadRequest extends SproxydException {

  private static final String ERROR = "400 Bad Request on endpoint %s key %s";

  public BadRequest(final String endpoint, final String key) {
    super(ERROR, endpoint, key);
  }
}

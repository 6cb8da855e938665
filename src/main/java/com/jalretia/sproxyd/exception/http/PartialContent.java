/*
 * Unchecked error for partial content; the message carries the endpoint and key.
 */
package com.jalretia.sproxyd.exception.http;

public class PartialContent extends SproxydException {

  private static final String ERROR = "Partial content on endpoint %s key %s";

  public PartialContent(final String endpoint, final String key) {
    super(ERROR, endpoint, key);
  }
}

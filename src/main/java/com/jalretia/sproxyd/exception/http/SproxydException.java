/*
 * Unchecked base class of every client and builder error. Its template constructors fill the
 * message with String.format, so each template needs two placeholders, or four when both header
 * maps are passed.
 */
package com.jalretia.sproxyd.exception.http;

import java.util.Map;

public abstract class SproxydException extends RuntimeException {

  public SproxydException() {
  }

  public SproxydException(String message) {
    super(message);
  }

  public SproxydException(String message, Throwable cause) {
    super(message, cause);
  }

  public SproxydException(Throwable cause) {
    super(cause);
  }

  public SproxydException(final String template, final String endpoint, final String key) {
    this(String.format(template, endpoint, key));
  }

  /**
   * The maps are formatted through their toString, in request-then-response order, as the third
   * and fourth arguments.
   */
  public SproxydException(
      final String template,
      final String endpoint,
      final String key,
      final Map<String, String> requestHeaders,
      final Map<String, String> responseHeaders) {
    this(String.format(template, endpoint, key, requestHeaders, responseHeaders));
  }
}

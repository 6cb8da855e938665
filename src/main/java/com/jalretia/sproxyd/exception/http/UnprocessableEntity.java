/*
 * Error for an unprocessable entity. The request headers and then the response headers are
 * appended after the key, each as Map.toString.
 */
package com.jalretia.sproxyd.exception.http;

import java.util.Map;

public class UnprocessableEntity extends SproxydException {

  private static final String ERROR = "Unprocessable entity on endpoint %s key %s%s%s";

  public UnprocessableEntity(
      String endpoint,
      String key,
      final Map<String, String> requestHeaders,
      final Map<String, String> responseHeaders) {
    super(ERROR, endpoint, key, requestHeaders, responseHeaders);
  }
}

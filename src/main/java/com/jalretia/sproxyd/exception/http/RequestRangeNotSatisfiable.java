/*
 * Error for a byte range starting past the object's end. The message appends the request headers
 * and then the response headers right after the key.
 */
package com.jalretia.sproxyd.exception.http;

import java.util.Map;

public class RequestRangeNotSatisfiable extends SproxydException {

  private static final String ERROR =
      "Byte-range requested starts after the last byte of the object on endpoint %s key %s%s%s";

  public RequestRangeNotSatisfiable(
      final String endpoint,
      final String key,
      final Map<String, String> requestHeaders,
      final Map<String, String> responseHeaders) {
    super(ERROR, endpoint, key, requestHeaders, responseHeaders);
  }
}

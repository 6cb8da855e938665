/*
 * Error for a failed If-Modified-Since condition. Both header maps are printed with no separator
 * after the key: key "k", {a=1} and {b=2} give "key k{a=1}{b=2}".
 */
package com.jalretia.sproxyd.exception.http;

import java.util.Map;

public class NotModifiedSince extends SproxydException {

  private static final String ERROR =
      "The object does not match the \"If-Modified-Since\" date condition in"
          + " the request on endpoint %s key %s%s%s";

  public NotModifiedSince(
      final String endpoint,
      final String key,
      final Map<String, String> requestHeaders,
      final Map<String, String> responseHeaders) {
    super(ERROR, endpoint, key, requestHeaders, responseHeaders);
  }
}

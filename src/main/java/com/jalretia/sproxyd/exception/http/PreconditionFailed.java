/*
 * Error for a failed precondition. The request and response header maps follow the key directly in
 * the message, each in Map.toString form.
 */
package com.jalretia.sproxyd.exception.http;

import java.util.Map;

public class PreconditionFailed extends SproxydException {

  private static final String ERROR = "Precondition failed on endpoint %s key %s%s%s";

  public PreconditionFailed(
      final String endpoint,
      final String key,
      final Map<String, String> requestHeaders,
      final Map<String, String> responseHeaders) {
    super(ERROR, endpoint, key, requestHeaders, responseHeaders);
  }
}

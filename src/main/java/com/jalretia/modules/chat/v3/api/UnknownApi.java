package com.jalretia.modules.chat.v3.api;

/**
 * Thrown when a request names an API that is not registered, or that the requested API version
 * does not offer. The HTTP service answers it with 400 bad_request.
 */
public class UnknownApi extends RuntimeException
{
  public UnknownApi(String apiName)
  {
    super("Unknown API " + apiName);
  }
}

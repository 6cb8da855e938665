/*
 * Forwards every request unchanged to the wrapped ApiHandler; a subclass can override handle to
 * add behaviour around that call.
 */
package com.jalretia.lib.http.routing.netty;

import io.netty.handler.codec.http.HttpResponse;

public class DelegateApiHandler implements ApiHandler {

  private final ApiHandler apiHandler;

  public DelegateApiHandler(final ApiHandler apiHandler) {
    this.apiHandler = apiHandler;
  }

  @Override
  public HttpResponse handle(final ApiRequest request) {
    return apiHandler.handle(request);
  }
}

/*
 * Contract for a route handler that turns an ApiRequest into a Netty HttpResponse.
 */
package com.jalretia.lib.http.routing.netty;

import com.jalretia.lib.http.routing.Handler;

import io.netty.handler.codec.http.HttpResponse;

public interface ApiHandler extends Handler<ApiRequest, HttpResponse> {
  @Override
  HttpResponse handle(ApiRequest request);
}

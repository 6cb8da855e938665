/*
 * Carries one Netty HTTP request through the routing layer as an immutable value: the remaining
 * path segments, the raw request, an optional body buffer, the channel context and an optional API
 * version. The two factories build it with no version. withPath and withVersion return copies that
 * share the same request, body buffer and context, so routing can narrow the path or tag a version
 * without changing the original. Query parameters and the HandlerMethod are derived from the
 * wrapped request on every call rather than stored.
 */
package com.jalretia.lib.http.routing.netty;

import com.jalretia.lib.Try;
import com.jalretia.lib.http.routing.HandlerMethod;
import com.jalretia.lib.http.routing.HandlerRequest;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

public class ApiRequest implements HandlerRequest<ApiRequest> {

  private final List<String> path;
  private final HttpRequest request;
  private final Optional<ByteBuf> content;
  private final ChannelHandlerContext channelHandlerContext;
  private final Optional<Integer> apiVersion;

  /**
   * Only a full request carries an aggregated body, so this is the factory through which
   * getContent can be present.
   */
  public static ApiRequest fromFullHttpRequest(
      final List<String> path,
      final FullHttpRequest request,
      final ChannelHandlerContext channelHandlerContext
  ) {
    return new ApiRequest(
        path,
        request,
        Optional.ofNullable(request.content()),
        channelHandlerContext,
        Optional.empty()
    );
  }

  /**
   * Used for requests without an aggregated body; getContent is empty and getBodyAsString fails
   * for them.
   */
  public static ApiRequest fromRequest(
      final List<String> path,
      final HttpRequest request,
      final ChannelHandlerContext channelHandlerContext
  ) {
    return new ApiRequest(path, request, Optional.empty(), channelHandlerContext, Optional.empty());
  }

  public ApiRequest(
      final List<String> path,
      final HttpRequest httpRequest,
      final Optional<ByteBuf> content,
      final ChannelHandlerContext channelHandlerContext,
      final Optional<Integer> apiVersion
  ) {
    this.path = path;
    this.request = httpRequest;
    this.content = content;
    this.channelHandlerContext = channelHandlerContext;
    this.apiVersion = apiVersion;
  }

  public List<String> getPath() {
    return path;
  }

  public HttpRequest getRequest() {
    return request;
  }

  public Optional<String> getRequestParameter(final String name) {
    return getRequestParameters(name).stream().findFirst();
  }

  /**
   * The URI is decoded again on every call. A missing parameter yields an empty list, and a
   * repeated one such as ?a=1&a=2 yields ["1", "2"], of which getRequestParameter returns "1".
   */
  public List<String> getRequestParameters(final String name) {
    final Map<String, List<String>> params = new QueryStringDecoder(getRequest().uri())
                                                               .parameters();
    return params.getOrDefault(name, Collections.emptyList());
  }

  @Override
  public HandlerMethod getMethod() {
    return getHandlerMethod(getRequest().method());
  }

  /**
   * Only GET, POST, PUT, DELETE and OPTIONS are mapped; any other verb, such as HEAD or PATCH,
   * ends in the exception below, which also makes getMethod throw for that request.
   */
  public static HandlerMethod getHandlerMethod(final HttpMethod method) {
    if (method.equals(HttpMethod.GET)) {
      return HandlerMethod.GET;
    } else if (method.equals(HttpMethod.POST)) {
      return HandlerMethod.POST;
    } else if (method.equals(HttpMethod.PUT)) {
      return HandlerMethod.PUT;
    } else if (method.equals(HttpMethod.DELETE)) {
      return HandlerMethod.DELETE;
    } else if (method.equals(HttpMethod.OPTIONS)) {
      return HandlerMethod.OPTIONS;
    } else {
      throw new NoSuchElementException(method.toString());
    }
  }

  @Override
  public ApiRequest withPath(final List<String> newPath) {
    // Keeps the API version, so a version set before path rewriting survives it.
    return new ApiRequest(newPath, request, content, channelHandlerContext, apiVersion);
  }

  public ApiRequest withVersion(final int version) {
    return new ApiRequest(
        path,
        request,
        content,
        channelHandlerContext,
        Optional.of(version)
    );
  }

  public ChannelHandlerContext getChannelHandlerContext() {
    return channelHandlerContext;
  }

  public Optional<Integer> getApiVersion() {
    return apiVersion;
  }

  public com.jalretia.lib.Try<String> getBodyAsString() {
    // With no body, getContent().get() throws NoSuchElementException inside the supplier passed to
    // Try.of. Netty's ByteBuf.toString(Charset) decodes the readable bytes without moving the
    // reader index, so the body can be read again.
    return com.jalretia.lib.Try.of(() -> getContent().get().toString(StandardCharsets.UTF_8));
  }

  public Optional<ByteBuf> getContent() {
    return content;
  }
}

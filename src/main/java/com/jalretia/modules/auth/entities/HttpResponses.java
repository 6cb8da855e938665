/*
 * Static helpers that build Netty HTTP/1.1 responses for the auth module. Bodies are made by
 * wrapping the bytes of an HTML template or of a Container's JSON in a ByteBuf. That buffer goes
 * to the ByteBuf overload of withContent, which creates a DefaultFullHttpResponse and adds the
 * caller's headers. When building a body throws, the Try falls back to withException, which logs
 * the error and answers 500. withStatus, forbidden and badRequest build a DefaultHttpResponse with
 * no content buffer.
 */
package com.jalretia.modules.auth.entities;

import static com.jalretia.lib.ZEUtils.exceptionToString;
import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_TYPE;
import static io.netty.handler.codec.http.HttpHeaderNames.LOCATION;
import static io.netty.handler.codec.http.HttpHeaderValues.APPLICATION_JSON;
import static io.netty.handler.codec.http.HttpResponseStatus.BAD_REQUEST;
import static io.netty.handler.codec.http.HttpResponseStatus.FORBIDDEN;
import static io.netty.handler.codec.http.HttpResponseStatus.FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.INTERNAL_SERVER_ERROR;
import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;
import static io.netty.handler.codec.http.HttpResponseStatus.UNAUTHORIZED;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

import javax.annotation.Nonnull;

public class HttpResponses {

  /**
   * The %s slot is filled with the text as is, with no HTML escaping.
   */
  private static final String HTML_ERROR_TEMPLATE = "<html><body>%s</body></html>";
  public static final  String TEXT_HTML          = "text/html; charset=UTF-8";

  public static HttpResponse notFound() {
    Try<ByteBuf> byteBufTry =
        Try.of(() -> Unpooled.wrappedBuffer(String.format(HTML_ERROR_TEMPLATE, "zx path API error").getBytes()));
    HttpHeaders headers = new DefaultHttpHeaders();
    headers.add(CONTENT_TYPE, HttpResponses.TEXT_HTML);
    return byteBufTry
        .map(byteBuf -> withContent(NOT_FOUND, byteBuf, Optional.of(headers)))
        .getOrElse(HttpResponses::withException);
  }

  public static HttpResponse found(String redirectTo) {
    HttpHeaders headers = new DefaultHttpHeaders();
    headers.add(LOCATION, redirectTo);
    return withStatus(FOUND, Optional.of(headers));
  }

  public static HttpResponse forbidden() {
    return new DefaultHttpResponse(HTTP_1_1, FORBIDDEN);
  }

  public static HttpResponse badRequest() {
    return new DefaultHttpResponse(HTTP_1_1, BAD_REQUEST);
  }

  public static HttpResponse withStatus(HttpResponseStatus responseStatus){
    return withStatus(responseStatus, Optional.empty());
  }

  public static HttpResponse withStatus(HttpResponseStatus responseStatus, Optional<HttpHeaders> headersOpt) {
    // Without headers, Netty's two-argument constructor supplies its own empty header set.
    return headersOpt
        .map(headers -> new DefaultHttpResponse(HTTP_1_1, responseStatus, headersOpt.get()))
        .orElseGet(() -> new DefaultHttpResponse(HTTP_1_1, responseStatus));
  }

  public static HttpResponse withJsonContent(HttpResponseStatus responseStatus, Container response){
    HttpHeaders headers = new DefaultHttpHeaders();
    headers.add(CONTENT_TYPE, APPLICATION_JSON);
    return withContent(responseStatus, response, Optional.of(headers));
  }

  public static HttpResponse withContent(HttpResponseStatus responseStatus, Container content, Optional<HttpHeaders> headers) {
    Try<ByteBuf> byteBufTry =
        Try.of(() -> Unpooled.wrappedBuffer(content.toJsonString().getBytes()));
    return byteBufTry
        .map(byteBuf -> withContent(responseStatus, byteBuf, headers))
        .getOrElse(HttpResponses::withException);
  }

  public static HttpResponse withMessage(HttpResponseStatus responseStatus, @Nonnull String message, Optional<HttpHeaders> headers) {
    // Unlike the other body builders this one has no Try, and it sets no Content-Type; callers
    // pass that in headers. getBytes() without a charset uses the platform default encoding.
    ByteBuf byteBuf = Unpooled.wrappedBuffer(String.format(HTML_ERROR_TEMPLATE, message).getBytes());
    return withContent(responseStatus, byteBuf, headers);
  }

  public static HttpResponse withContent(HttpResponseStatus responseStatus, @Nonnull ByteBuf content, Optional<HttpHeaders> headers) {
    // No Content-Length header is added here; the response carries only the headers the caller
    // supplies.
    HttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, responseStatus, content);
    // map is used only for its side effect; add copies every entry of the given headers into the
    // response's own.
    headers.map(it -> response.headers().add(it));
    return response;
  }

  public static HttpResponse withException(Throwable e) {
    // The full exception text is logged before the body is built, so the log entry exists even
    // when only a bare 500 is returned.
    ZELog.auth.err(exceptionToString(e));
    Try<ByteBuf> byteBufTry = Try
        .of(() -> Unpooled.wrappedBuffer(String.format(HTML_ERROR_TEMPLATE, e.getMessage()).getBytes()));
    if (byteBufTry.isSuccess()) {
      HttpHeaders headers = new DefaultHttpHeaders();
      headers.add(CONTENT_TYPE, HttpResponses.TEXT_HTML);
      ByteBuf byteBuf = byteBufTry.getOrThrow();
      return withContent(INTERNAL_SERVER_ERROR, byteBuf, Optional.of(headers));
    } else {
      // Bare 500 with no body or headers, used when even the error page cannot be built.
      return withStatus(INTERNAL_SERVER_ERROR);
    }
  }

  public static HttpResponse unauthorized() {
    // Like internalError below, this carries no body and no headers.
    return withStatus(UNAUTHORIZED);
  }

  public static HttpResponse internalError() {
    return withStatus(INTERNAL_SERVER_ERROR);
  }
}

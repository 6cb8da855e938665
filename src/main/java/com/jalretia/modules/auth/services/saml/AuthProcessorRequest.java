/*
 * Holds the parts of a browser request that the SAML steps need, built either from a Netty request
 * or from a SamlPayload. The complete URL and the parameter map are rebuilt from these four
 * strings on each call. getRequestUrl cuts the complete URI at the first '?'. getParameters merges
 * the query parameters with the body decoded as a form, and body values replace query values of
 * the same name.
 */
package com.jalretia.modules.auth.services.saml;

import com.jalretia.modules.auth.entities.httprequest.v1.SamlPayload;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The browser request a SAML step works on: scheme, host, request URI and form body.
 */
public class AuthProcessorRequest {

  private final String scheme;
  private final String host;
  private final String uri;
  private final String content;

  public AuthProcessorRequest(String scheme, String host, String uri, String content) {
    this.scheme = scheme;
    this.host = host;
    this.uri = uri;
    this.content = content;
  }

  /**
   * The request as it reached the given host.
   */
  public static AuthProcessorRequest fromNettyPipeline(HttpRequest request,
      ChannelHandlerContext channelHandlerContext, String host) {
    // Only a FullHttpRequest carries its body here; any other request gets an empty body and so
    // has no form parameters.
    final String content = request instanceof FullHttpRequest
        ? ((FullHttpRequest) request).content().toString(StandardCharsets.UTF_8)
        : "";
    // The scheme comes from X-Forwarded-Proto and falls back to "https" when the header is
    // missing.
    return new AuthProcessorRequest(
        request.headers().get("X-Forwarded-Proto", "https"), host, request.uri(), content);
  }

  public static AuthProcessorRequest fromSamlPayload(SamlPayload samlPayload) {
    return new AuthProcessorRequest(samlPayload.getScheme(), samlPayload.getHost(),
        samlPayload.getUri(), samlPayload.getContent());
  }

  public String getUri() {
    return uri;
  }

  public String calculateCompleteUri() {
    return scheme + "://" + host + uri;
  }

  /**
   * The complete URI without its query.
   */
  public String getRequestUrl() {
    final String complete = calculateCompleteUri();
    final int query = complete.indexOf('?');
    return query < 0 ? complete : complete.substring(0, query);
  }

  /**
   * The query and form parameters together.
   */
  public Map<String, List<String>> getParameters() {
    final Map<String, List<String>> parameters = new HashMap<>(new QueryStringDecoder(uri).parameters());
    // Prefixing "?" makes the decoder read the body as a query string. putAll replaces whole
    // lists, so query a=1 with body a=2 gives a=[2].
    parameters.putAll(new QueryStringDecoder("?" + content).parameters());
    return parameters;
  }

  public Optional<String> getParameter(String name) {
    // Empty when the name is absent or its list is empty; otherwise the first value.
    return Optional.ofNullable(getParameters().get(name))
        .flatMap(values -> values.stream().findFirst());
  }
}

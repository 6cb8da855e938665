/*
 * Captures a posted SAML message from a Netty request and carries it as strings in Container form.
 * create reads the Host header, the domain query parameter and X-Forwarded-Proto, and resolves the
 * domain through Provisioning when the parameter is missing. fromContainer and toContainer mirror
 * each other, with domain as the only optional key. The user handed to the base class is "".
 */
package com.jalretia.modules.auth.entities.httprequest.v1;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.openzal.zal.Provisioning;

/**
 * A SAML response or logout message posted to the service provider: the request line, the host it
 * was sent to, the form body and the domain whose settings apply (the "domain" parameter, or the
 * domain of the host when there is none). The user is known only once the response is read.
 */
public class SamlPayload extends AbstractAuthPayload {

  public static final String DOMAIN = "domain";
  public static final String CONTENT = "content";
  public static final String URI = "uri";
  public static final String HOST = "host";
  public static final String SCHEME = "scheme";

  private final String domain;
  private final String content;
  private final String uri;
  private final String host;
  private final String scheme;

  public SamlPayload(String domain, String content, String uri, String host, String scheme) {
    // The base user is "", never null, so getUser returns an empty string for this payload.
    super("");
    this.domain = domain;
    this.content = content;
    this.uri = uri;
    this.host = host;
    this.scheme = scheme;
  }

  public static SamlPayload create(
      Provisioning provisioning,
      FullHttpRequest httpRequest,
      ChannelHandlerContext channelHandlerContext
  ) {
    // A missing Host header becomes "", which skips the domain lookup below.
    final String host = httpRequest.headers().get(HttpHeaderNames.HOST, "");
    final List<String> domains = new QueryStringDecoder(httpRequest.uri())
        .parameters().get(DOMAIN);
    // Only the first domain parameter counts: "?domain=a.com&domain=b.com" gives a.com, and no
    // parameter gives null.
    String domain = domains == null || domains.isEmpty() ? null : domains.get(0);
    if (domain == null && !host.isEmpty()) {
      // The port is cut off before the lookup, so "mail.example.com:8443" looks up
      // mail.example.com. A null result from getDomainByName leaves domain null.
      final String hostName = host.split(":")[0];
      domain = java.util.Optional.ofNullable(provisioning.getDomainByName(hostName))
          .map(it -> it.getName())
          .orElse(null);
    }
    // Without X-Forwarded-Proto the scheme defaults to https, not http.
    final String proto = httpRequest.headers().get("X-Forwarded-Proto", "https");
    // The body is decoded as UTF-8 text. The uri keeps its query string, domain parameter
    // included.
    return new SamlPayload(
        domain,
        httpRequest.content().toString(StandardCharsets.UTF_8),
        httpRequest.uri(),
        host,
        proto
    );
  }

  public static SamlPayload fromContainer(Container container) {
    // Only domain may be absent, matching toContainer, which omits a null domain.
    return new SamlPayload(
        container.optString(DOMAIN, null),
        container.getString(CONTENT),
        container.getString(URI),
        container.getString(HOST),
        container.getString(SCHEME));
  }

  public String getDomain() {
    return domain;
  }

  public String getContent() {
    return content;
  }

  public String getUri() {
    return uri;
  }

  public String getHost() {
    return host;
  }

  public String getScheme() {
    return scheme;
  }

  @Override
  public AuthMethods getAuthMethod() {
    return AuthMethods.saml();
  }

  @Override
  public Container toContainer() {
    Container container = new ContainerImpl();
    if (domain != null) {
      container.putString(DOMAIN, domain);
    }
    container.putString(CONTENT, content);
    container.putString(URI, uri);
    container.putString(HOST, host);
    container.putString(SCHEME, scheme);
    return container;
  }
}

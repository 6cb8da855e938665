/*
 * Turns one Netty HTTP request and its channel into a Context for the WebUI service. extract reads
 * every header through the private header helper, which treats a missing header and an empty one
 * alike. It derives the protocol from X-Forwarded-Proto, takes the client address from
 * originalAddress and uses the request URI as the endpoint.
 */
package com.jalretia.modules.auth.entities.contexts;

import com.jalretia.modules.auth.entities.Credential;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * Builds the context of a browser request reaching the auth endpoints: the client address is the
 * first X-Forwarded-For entry, or the peer address when there is none.
 */
public class HttpContextExtractor {

  public static final String X_FORWARDED_FOR = "X-Forwarded-For";
  public static final String X_FORWARDED_PROTO = "X-Forwarded-Proto";
  public static final String X_DEVICE_ID = "X-Device-Id";
  public static final String X_DEVICE_MODEL = "X-Device-Model";

  private final HttpRequest           request;
  private final ChannelHandlerContext channelHandlerContext;

  public HttpContextExtractor(HttpRequest request, ChannelHandlerContext channelHandlerContext) {
    this.request = request;
    this.channelHandlerContext = channelHandlerContext;
  }

  private Optional<String> header(CharSequence name) {
    // An empty header value becomes absent, so an empty X-Device-Id is stored as missing rather
    // than as "".
    return Optional.ofNullable(request.headers().get(name)).filter(it -> !it.isEmpty());
  }

  private Optional<String> originalAddress() {
    Optional<String> forwarded = header(X_FORWARDED_FOR).map(it -> it.split(",")[0].trim());
    if (forwarded.isPresent()) {
      return forwarded;
    }
    // A null channel context or a peer address that is not an InetSocketAddress leaves the address
    // absent.
    return Optional.ofNullable(channelHandlerContext)
        .map(ctx -> ctx.channel().remoteAddress())
        .filter(InetSocketAddress.class::isInstance)
        .map(it -> ((InetSocketAddress) it).getAddress().getHostAddress());
  }

  public Context extract() {
    // Any value other than https, compared ignoring case, gives HTTP; a missing header or "http"
    // does too.
    final Context.TransportProtocol protocol = header(X_FORWARDED_PROTO)
        .filter("https"::equalsIgnoreCase)
        .map(__ -> Context.TransportProtocol.HTTPS)
        .orElse(Context.TransportProtocol.HTTP);
    // The origin falls back to the Host header and then to "". The endpoint is the raw request
    // URI, query string included.
    return new Context(
        Credential.Service.WebUI.name(),
        protocol,
        originalAddress(),
        header(X_DEVICE_ID),
        header(HttpHeaderNames.USER_AGENT),
        header(X_DEVICE_MODEL),
        header(HttpHeaderNames.ORIGIN).orElse(header(HttpHeaderNames.HOST).orElse("")),
        request.uri()
    );
  }
}

/*
 * Handles the logout route. It reads the suite cookie from the request's Cookie header, decodes
 * the token in it and deletes that token through the tokens repository, which also invalidates the
 * host token it carries. It then answers 200 with Set-Cookie headers that expire both cookies. The
 * cookie helper is package-visible and LoginAuthHandler uses it too.
 */
package com.jalretia.modules.auth.services.handlers;

import com.jalretia.lib.http.routing.netty.ApiHandler;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.auth.services.UserGateway;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.Optional;

import javax.inject.Inject;

/**
 * Logs a browser out: the token of its auth cookie is removed, with the host token it carries, and
 * both auth cookies are cleared.
 */
public class LogoutAuthHandler implements ApiHandler {

  private final AuthenticationService authenticationService;
  private final ZimbraAuthTokensRepository zimbraAuthTokensRepository;

  @Inject
  public LogoutAuthHandler(AuthenticationService authenticationService,
      ZimbraAuthTokensRepository zimbraAuthTokensRepository) {
    this.authenticationService = authenticationService;
    this.zimbraAuthTokensRepository = zimbraAuthTokensRepository;
  }

  /**
   * Parses the header with Netty's lax decoder and returns the first cookie with that name. With
   * no Cookie header the result is empty.
   */
  static Optional<String> cookie(ApiRequest request, String name) {
    final String header = request.getRequest().headers().get(HttpHeaderNames.COOKIE);
    if (header == null) {
      return Optional.empty();
    }
    return ServerCookieDecoder.LAX.decode(header).stream()
        .filter(cookie -> name.equals(cookie.name()))
        .map(Cookie::value)
        .findFirst();
  }

  /**
   * Removes the token of the request's auth cookie. A request without one, or with a token that
   * does not decode, has nothing to remove.
   */
  public void performLogoutFromZimbra(ApiRequest request, int apiVersion) {
    // The delete's result is dropped, so a failed removal still ends with a 200 logout.
    cookie(request, UserGateway.ZX_COOKIE_NAME)
        .map(authenticationService::decodeToken)
        .flatMap(it -> it.toOptional())
        .ifPresent(token -> zimbraAuthTokensRepository.deleteToken(token.tokenId()));
  }

  public HttpHeaders getEmptyZimbraCookiesHeader() {
    final HttpHeaders headers = new DefaultHttpHeaders();
    // Clears both the host cookie and the suite cookie, whichever of them the browser holds.
    for (String name : new String[]{UserGateway.ZM_COOKIE_NAME, UserGateway.ZX_COOKIE_NAME}) {
      // An empty value with max-age 0 makes the browser drop a cookie of the same name, domain and
      // path.
      final DefaultCookie cookie = new DefaultCookie(name, "");
      cookie.setPath("/");
      cookie.setMaxAge(0);
      cookie.setHttpOnly(true);
      cookie.setSecure(true);
      headers.add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.LAX.encode(cookie));
    }
    return headers;
  }

  @Override
  public HttpResponse handle(ApiRequest request) {
    // The version defaults to 1 when the router found no v<n> path element.
    performLogoutFromZimbra(request, request.getApiVersion().orElse(1));
    // Always 200, whether or not a token was found and removed.
    return HttpResponses.withStatus(HttpResponseStatus.OK, Optional.of(getEmptyZimbraCookiesHeader()));
  }
}

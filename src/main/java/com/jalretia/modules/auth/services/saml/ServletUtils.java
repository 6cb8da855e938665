package com.jalretia.modules.auth.services.saml;

import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.auth.services.UserGateway;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

/**
 * The redirects that end a SAML exchange in the browser.
 */
public class ServletUtils {

  private ServletUtils() {
  }

  /**
   * Sends a browser just logged in through SAML to the relay state with its auth cookie, and the
   * host auth cookie when the token carries a host token. A token that cannot be signed is a 500.
   */
  public static HttpResponse createResponse(AuthenticationService authenticationService,
      SamlParams samlParams, TokenInformation tokenInformation) {
    return authenticationService.encode(tokenInformation)
        .map(encoded -> {
          final HttpHeaders headers = AuthUtils.createHeaderCookie(UserGateway.ZX_COOKIE_NAME, encoded);
          tokenInformation.getZimbraToken().ifPresent(hostToken -> headers.add(
              AuthUtils.createHeaderCookie(UserGateway.ZM_COOKIE_NAME, hostToken)));
          return createResponse(samlParams.getRelayState(), headers);
        })
        .getOrElse(HttpResponses::withException);
  }

  public static HttpResponse createResponse(String redirectUrl, HttpHeaders headers) {
    headers.set(HttpHeaderNames.LOCATION, redirectUrl);
    return HttpResponses.withStatus(HttpResponseStatus.FOUND, Optional.of(headers));
  }
}

package com.jalretia.modules.auth.services.saml;

import com.jalretia.lib.Try;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.ValidationError;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.logout.LogoutResponse;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Util;

import io.netty.handler.codec.http.HttpResponse;

import java.net.URL;
import java.util.Optional;

/**
 * The service provider side of the SAML exchanges with the identity provider: reads and checks its
 * responses, sends the browser to it to log in, and answers its logout requests. Redirects use the
 * HTTP-Redirect binding.
 */
public class SSOAuthProcessor {

  public static final String SAML_RESPONSE = "SAMLResponse";
  public static final String SAML_REQUEST = "SAMLRequest";
  public static final String RELAY_STATE = "RelayState";

  private final Saml2Settings settings;
  private final AuthProcessorRequest request;

  public SSOAuthProcessor(Saml2Settings settings, AuthProcessorRequest request) {
    this.settings = settings;
    this.request = request;
  }

  private HttpRequest libraryRequest() {
    final int query = request.getUri().indexOf('?');
    return new HttpRequest(request.getRequestUrl(), request.getParameters(),
        query < 0 ? null : request.getUri().substring(query + 1));
  }

  private static Optional<String> optional(ThrowingGetter getter) {
    return Optional.ofNullable(Try.of(getter::get).getOrElse(err -> null));
  }

  private interface ThrowingGetter {
    String get() throws Exception;
  }

  /**
   * The posted SAML response, checked against the settings (signature, audience, destination,
   * validity window). An invalid one is a ValidationError with the library's reason.
   */
  public Try<SamlParams> processResponse() {
    return Try.of(() -> {
      final SamlResponse response = new SamlResponse(settings, libraryRequest());
      if (!response.isValid()) {
        throw new ValidationError(response.getError(), ValidationError.INVALID_XML_FORMAT);
      }
      return new SamlParams(
          request.getParameter(RELAY_STATE).orElse(""),
          optional(response::getNameId),
          optional(response::getNameIdFormat),
          optional(response::getNameIdNameQualifier),
          optional(response::getNameIdSPNameQualifier),
          optional(response::getSessionIndex),
          response.getAttributes()
      );
    });
  }

  private String redirect(URL target, String parameter, String encoded, String relayState) {
    String url = target.toString() + (target.toString().contains("?") ? "&" : "?")
        + parameter + "=" + Util.urlEncoder(encoded);
    if (!relayState.isEmpty()) {
      url += "&" + RELAY_STATE + "=" + Util.urlEncoder(relayState);
    }
    return url;
  }

  /**
   * Sends the browser to the identity provider with an authentication request; it comes back to
   * the relay state once logged in.
   */
  public Try<HttpResponse> login(String relayState) {
    return Try.of(() -> HttpResponses.found(redirect(
        settings.getIdpSingleSignOnServiceUrl(),
        SAML_REQUEST,
        new AuthnRequest(settings).getEncodedAuthnRequest(),
        relayState)));
  }

  /**
   * Answers a logout request of the identity provider with a logout response, sent back through
   * the browser.
   */
  public Try<HttpResponse> getSingleLogoutResponse(String relayState, Saml2Settings saml2Settings,
      HttpRequest samlHttpRequest) {
    return Try.of(() -> {
      final LogoutRequest logoutRequest = new LogoutRequest(saml2Settings, samlHttpRequest);
      if (!logoutRequest.isValid()) {
        throw new ValidationError(logoutRequest.getError(), ValidationError.INVALID_XML_FORMAT);
      }
      final String requestId = LogoutRequest.getId(
          Util.base64decodedInflated(samlHttpRequest.getParameter(SAML_REQUEST)));
      final LogoutResponse logoutResponse = new LogoutResponse(saml2Settings, (HttpRequest) null);
      logoutResponse.build(requestId);
      final URL target = saml2Settings.getIdpSingleLogoutServiceResponseUrl() != null
          ? saml2Settings.getIdpSingleLogoutServiceResponseUrl()
          : saml2Settings.getIdpSingleLogoutServiceUrl();
      return HttpResponses.found(redirect(target, SAML_RESPONSE,
          logoutResponse.getEncodedLogoutResponse(), relayState));
    });
  }
}

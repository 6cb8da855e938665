/*
 * Handles SAML messages that arrive at the SSO endpoint, covering both login responses and
 * single-logout exchanges. `handle` builds a `SamlPayload` from the request body, then asks
 * `isLogoutRequest` which path applies. Logout traffic goes to `processSingleLogout`, which builds
 * OneLogin settings from the domain's SAML properties. It either validates an incoming
 * `LogoutResponse` or answers a `LogoutRequest` after logging the user out locally. Other requests
 * are authenticated through `AuthenticationService`; a SAML result becomes a response via
 * `authenticateAndRedirect`, and failures become error statuses. SAML parameters are looked up on
 * the request first and then in a form-encoded POST body.
 */
package com.jalretia.modules.auth.services.handlers.saml;

import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutResponse;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import com.onelogin.saml2.util.Util;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.http.routing.netty.ApiHandler;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZeLogContext;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.entities.contexts.HttpContextExtractor;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.entities.httprequest.v1.SamlPayload;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.handlers.saml.SamlPropertiesRepository;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;
import com.jalretia.modules.auth.methods.entities.AuthenticationResponse;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.auth.services.handlers.LogoutAuthHandler;
import com.jalretia.modules.auth.services.saml.AuthProcessorRequest;
import com.jalretia.modules.auth.services.saml.SSOAuthProcessor;
import com.jalretia.modules.auth.services.saml.SamlProperties;
import com.jalretia.modules.auth.services.saml.SamlPropertyAdapter;
import com.jalretia.modules.auth.services.saml.ServletUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Domain;
import org.openzal.zal.DomainStatus;
import org.openzal.zal.Provisioning;

/**
 * A single instance serves every request, so per-request data lives only in locals and the log
 * context, never in fields.
 */
@Singleton
public class SsoIdpRequestHandler implements ApiHandler {

  private final Provisioning provisioning;
  private final AuthenticationService authenticationService;
  private final LogoutAuthHandler logoutAuthHandler;
  private final SamlPropertiesRepository samlPropertiesRepository;
  private final SamlPropertyAdapter samlPropertyAdapter;

  @Inject
  public SsoIdpRequestHandler(
      Provisioning provisioning,
      AuthenticationService authenticationService,
      LogoutAuthHandler logoutAuthHandler,
      SamlPropertiesRepository samlPropertiesRepository,
      SamlPropertyAdapter samlPropertyAdapter
  ) {
    this.provisioning = provisioning;
    this.authenticationService = authenticationService;
    this.logoutAuthHandler = logoutAuthHandler;
    this.samlPropertiesRepository = samlPropertiesRepository;
    this.samlPropertyAdapter = samlPropertyAdapter;
  }

  /**
   * Only logs `logMessage` at warn level and returns a response with the given status carrying
   * `message` and no extra headers; keeping two strings lets the log be more detailed than what
   * the client sees.
   */
  private HttpResponse runtimeExceptionAndRedirect(HttpResponseStatus httpResponseStatus, String logMessage,
      String message) {
    ZELog.auth.warn(logMessage);
    return HttpResponses.withMessage(httpResponseStatus, message, Optional.empty());
  }

  /**
   * Wrapping the account lookup in `Try` keeps an unknown user id from throwing, so that case can
   * be logged and answered with 500 instead.
   */
  private HttpResponse authenticateAndRedirect(AuthManagerResponse.SamlResponse response) {
    TokenInformation tokenInformation = response.getTokenInformation();
    String userId = tokenInformation.user();
    Try<Account> accountTry = Try.of(() -> provisioning.assertAccountById(userId));

    // The log context is tagged with the account when it resolves, or else with the raw userId,
    // and then frozen. The `finally` below ends it on every path, including exceptions.
    ZeLogContext logContext = CurrentZeLogContext.begin();
    if (accountTry.isSuccess()) {
      logContext.setAccount(accountTry.getOrThrow());
    } else {
      logContext.set("userId", userId);
    }
    logContext.freeze();

    try {
      ZELog.auth.debug(String.format("SSO response handled redirect to %s", response.getParams().getRelayState()));
      if (accountTry.isSuccess()) {
        Account account = accountTry.getOrThrow();
        AccountStatus accountStatus = account.getAccountStatus();
        String name = account.getName();
        Domain domain = provisioning.getDomainById(account.getDomainId());
        DomainStatus domainStatus = domain.getStatus();

        // Statuses are compared through their string form against the active constants; a null
        // status counts as inactive.
        boolean isAccountActive = accountStatus != null && AccountStatus.ACCOUNT_STATUS_ACTIVE
            .equals(accountStatus.toString());
        boolean isDomainActive = domainStatus != null && DomainStatus.DOMAIN_STATUS_ACTIVE
            .equals(domainStatus.toString());

        // The account and domain statuses only choose the log line and its level; the response
        // below is built in all three branches.
        if (isAccountActive && isDomainActive) {
          ZELog.auth.info("account=" + name + "; protocol=SAML; Authenticated successfully");
        } else if (isAccountActive) {
          // When the status is null, the literal "N\A" is logged in its place.
          ZELog.auth.warn("account=" + name + "; protocol=SAML; Domain status is " + Optional
              .ofNullable(domainStatus).map(DomainStatus::toString).orElse("N\\A"));
        } else {
          ZELog.auth.warn("account=" + name + "; protocol=SAML; Account status is " + Optional
              .ofNullable(accountStatus).map(AccountStatus::toString).orElse("N\\A"));
        }

        // The response is built from the authentication parameters and the token, with
        // `authenticationService` passed along.
        return ServletUtils
            .createResponse(authenticationService, response.getParams(), tokenInformation);
      }

      // Reached only when the account lookup by id failed.
      ZELog.auth.warn("userId=" + userId + "; protocol=SAML; Unknown user");
      return HttpResponses.internalError();
    } finally {
      CurrentZeLogContext.end();
    }
  }

  @Override
  public HttpResponse handle(ApiRequest request) {
    // The cast requires the pipeline to deliver an aggregated request, since the body is read
    // through `content()`.
    FullHttpRequest httpRequest = (FullHttpRequest) request.getRequest();
    ChannelHandlerContext channelHandlerContext = request.getChannelHandlerContext();

    ZELog.auth.debug("Received request: " + httpRequest.uri());
    // Building the payload consumes the body buffer; marking the index here lets both branches
    // below reset it, so later readers start from the beginning of the body.
    httpRequest.content().markReaderIndex();
    SamlPayload samlPayload = SamlPayload.create(provisioning, httpRequest, channelHandlerContext);
    HttpContextExtractor samlCtx = new HttpContextExtractor(httpRequest, channelHandlerContext);

    if (this.isLogoutRequest(request, samlPayload)) {
      httpRequest.content().resetReaderIndex();
      return processSingleLogout(request, samlPayload);
    }
    httpRequest.content().resetReaderIndex();
    // Authentication receives the context extracted from the HTTP request and the channel, plus a
    // login request wrapping the SAML payload.
    Try<AuthenticationResponse> authResponse = authenticationService
        .authenticate(samlCtx.extract(), new LoginRequest(samlPayload));
    if (authResponse.isSuccess()) {
      AuthManagerResponse data = authResponse.getOrThrow().getAuthManagerResponse();
      // A success that is not a SAML-kind result has no redirect to build, so it answers 500.
      Optional<AuthManagerResponse.SamlResponse> response = data.asSamlResponse();
      if (response.isPresent()) {
        return authenticateAndRedirect(response.get());
      } else {
        return HttpResponses.internalError();
      }
    } else {
      // Only `ZxError` carries an error code; any other failure is mapped to a status by
      // `AuthUtils` without a body.
      Optional<ZxError> errorOptional = authResponse.toOptionalError().flatMap(err -> {
        if (err instanceof ZxError) {
          return Optional.of((ZxError) err);
        }
        return Optional.empty();
      });

      if (!errorOptional.isPresent()) {
        return HttpResponses.withStatus(AuthUtils.getErrorResponseStatus(authResponse.getErrorOrThrow()));
      } else if (errorOptional.get().getCode() == ErrorCodes.USER_NOT_CREATED) {
        return runtimeExceptionAndRedirect(HttpResponseStatus.BAD_REQUEST,
            "SSOHttpService: Email address is missing or not valid. Check NameID or email custom attributes on your IdP",
            errorOptional.get().getMessage());
      } else {
        return runtimeExceptionAndRedirect(HttpResponseStatus.BAD_REQUEST, errorOptional.get().getMessage(),
            errorOptional.get().getMessage());
      }
    }
  }


  /**
   * Any GET counts as logout. Other methods count only when the decoded `SAMLRequest` contains
   * ":LogoutRequest" or the decoded `SAMLResponse` contains ":LogoutResponse". For example, a root
   * element "<samlp:LogoutRequest" matches, while an unprefixed "<LogoutRequest" does not. Both
   * parameters are decoded before the method check.
   */
  private boolean isLogoutRequest(ApiRequest apiRequest, SamlPayload samlPayload) {
    Optional<String> response = getRequestParameter(apiRequest, "SAMLResponse", samlPayload);
    Optional<String> request = getRequestParameter(apiRequest, "SAMLRequest", samlPayload);

    boolean isValidLogoutRequest = request.map(r -> Util.base64decodedInflated(r).contains(":LogoutRequest")).orElse(false);
    boolean isValidLogoutResponse = response.map(r -> Util.base64decodedInflated(r).contains(":LogoutResponse")).orElse(false);

    return apiRequest.getRequest().method().equals(HttpMethod.GET) || isValidLogoutRequest || isValidLogoutResponse;
  }

  protected HttpResponse processSingleLogout(ApiRequest request, SamlPayload samlPayload) {
    // Settings come from `getSaml2Settings`, which throws when the domain's properties cannot be
    // loaded, so that failure escapes this method rather than becoming a response.
    Saml2Settings saml2Settings = getSaml2Settings(samlPayload);
    // Requests without an API version are treated as version 1.
    int apiVersion = request.getApiVersion().orElse(1);

    Optional<String> relayStateOpt = getRequestParameter(request, "RelayState", samlPayload);
    final Try<Domain> domainTry = Try
        .of(() -> ZEUtils.assertDomainByNameOrId(this.provisioning, samlPayload.getDomain()));

    // A domain that cannot be resolved from the payload ends the exchange with 400 before any SAML
    // processing.
    if (domainTry.isFailure()) {
      return HttpResponses.badRequest();
    }

    // The logout target is the RelayState when present, otherwise the domain's web client login
    // URL.
    String redirectURL = relayStateOpt.orElseGet(() -> Objects.requireNonNull(domainTry.getOrThrow()).getWebClientLoginURL());

    HttpRequest samlHttpRequest = SsoIdpRequestHandler.getSamlHttpRequest(samlPayload);
    Optional<String> responseParam = getRequestParameter(request, "SAMLResponse", samlPayload);
    Optional<String> requestParam = getRequestParameter(request, "SAMLRequest", samlPayload);

    // When both parameters are present, `SAMLResponse` wins. An invalid logout response falls
    // through to the 404 at the end, and so does any request with neither parameter.
    if (responseParam.isPresent()) {
      if (isLogoutResponseValid(saml2Settings, samlHttpRequest)) {
        return ServletUtils.createResponse(redirectURL, this.logoutAuthHandler.getEmptyZimbraCookiesHeader());
      }
    } else if (requestParam.isPresent()) {
      // The local logout runs before the SAML reply is built, so it happens even if building that
      // reply fails. Any exception while constructing the processor or its logout response becomes
      // 500, and a missing RelayState is passed as an empty string.
      this.logoutAuthHandler.performLogoutFromZimbra(request, apiVersion);
      final Try<SSOAuthProcessor> samlAuthProcessor = Try
          .of(() -> new SSOAuthProcessor(saml2Settings, AuthProcessorRequest.fromNettyPipeline(
              request.getRequest(),
              request.getChannelHandlerContext(),
              request.getRequest().uri())
          ));
      return samlAuthProcessor
          .flatMap(authProcessor -> authProcessor
              .getSingleLogoutResponse(relayStateOpt.orElse(""), saml2Settings, samlHttpRequest))
          .getOrElse(HttpResponses::internalError);
    }

    return HttpResponses.notFound();
  }

  /**
   * Any exception while parsing the message counts as invalid, so this returns false rather than
   * throwing.
   */
  public static boolean isLogoutResponseValid(final Saml2Settings saml2Settings,
      final HttpRequest samlHttpRequest) {
    return Try.of(() -> new LogoutResponse(saml2Settings, samlHttpRequest))
        .map(LogoutResponse::isValid)
        .getOrElse(() -> false);
  }

  /**
   * The value comes from the request's own parameters first; the POST body is consulted only when
   * the request has none.
   */
  private Optional<String> getRequestParameter(ApiRequest request, String parameter,
      SamlPayload samlPayload) {
    return request.getRequestParameter(parameter)
        .or(() -> this.getRequestParameterFromPost(request, parameter, samlPayload));
  }


  /**
   * The body is parsed as a query string by prefixing "?", which also decodes percent escapes. For
   * example, content "SAMLRequest=abc&RelayState=x" gives "abc" for SAMLRequest. Only the first of
   * repeated values is used, and non-POST requests get empty.
   */
  private Optional<String> getRequestParameterFromPost(ApiRequest request, String parameter, SamlPayload samlPayload) {
    if (request.getRequest().method().equals(HttpMethod.POST)) {
      Map<String, List<String>> parameters = new QueryStringDecoder("?" + samlPayload.getContent()).parameters();
      return parameters.containsKey(parameter) ? parameters.get(parameter)
          .stream()
          .findFirst() : Optional.empty();
    }
    return Optional.empty();
  }

  protected Saml2Settings getSaml2Settings(SamlPayload samlPayload) {
    // `getOrThrow` rethrows the repository failure to the caller.
    final Try<SamlProperties> samlProperties = this.samlPropertiesRepository.byDomain(samlPayload.getDomain());
    return new SettingsBuilder()
        .fromProperties(samlProperties.getOrThrow().toProperties(this.samlPropertyAdapter))
        .build();
  }

  /**
   * Builds the OneLogin request view used to validate or answer logout messages. Its parameters
   * are those of the complete URI, with body parameters added by `putAll`, so a key present in
   * both takes the body's value. The raw query comes from the payload's URI, decoded without
   * treating any part of it as a path.
   */
  public static HttpRequest getSamlHttpRequest(final SamlPayload samlPayload) {
    AuthProcessorRequest authProcessorRequest = AuthProcessorRequest.fromSamlPayload(samlPayload);
    String completeURI = authProcessorRequest.calculateCompleteUri();
    final QueryStringDecoder queryStringDecoder = new QueryStringDecoder(authProcessorRequest.getUri(),
        false);
    final Map<String, List<String>> parameters = new QueryStringDecoder(completeURI).parameters();
    parameters.putAll(new QueryStringDecoder("?" + samlPayload.getContent()).parameters());

    String requestURL = StringUtils.isNotEmpty(samlPayload.getDomain()) ? completeURI.substring(0, completeURI.indexOf("?") + 1) + "domain=" + samlPayload.getDomain() : completeURI.substring(0, completeURI.indexOf("?"));

    return new HttpRequest(requestURL, parameters, queryStringDecoder.rawQuery());
  }

}

/*
 * Handles the password login and OTP validation requests. Each one decodes its JSON body, builds a
 * request context from the Netty request and its channel, calls the authentication or
 * authorization service, and shapes the result through answer. answer puts the encoded token in
 * the suite cookie and adds the host cookie only when no second factor is pending. A service
 * failure becomes a status chosen by AuthUtils through refused, while a body that does not decode
 * gives 400.
 */
package com.jalretia.modules.auth.services.handlers;

import com.jalretia.lib.Try;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.AuthorizationResponse;
import com.jalretia.modules.auth.entities.HttpResponses;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.contexts.HttpContextExtractor;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.entities.httpresponse.v1.OTPValidateRequest;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.auth.services.AuthorizationService;
import com.jalretia.modules.auth.services.UserGateway;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

import javax.inject.Inject;

/**
 * The suite's own login. "login" takes a LoginRequest, such as
 * {"auth_method":"password","payload":{"user":"u@example.com","password":"..."}}, stores its token
 * and answers the token's authorization ({"2FA":false}, or {"2FA":true,"otp":[{"id":..,"label":..}]})
 * with the token's cookie; the host's cookie comes with it once no OTP is needed. "validateOtp" takes
 * an OTPValidateRequest ({"id":"<otp id>","code":"...","secureDevice":true}) for the token of the
 * cookie and, for a valid code, answers {"2FA":false} with both cookies.
 */
public class LoginAuthHandler {

  private final AuthenticationService authenticationService;
  private final AuthorizationService authorizationService;
  private final LoginRequest.Decoder loginRequestDecoder;
  private final OTPValidateRequestDecoder otpValidateRequestDecoder;
  private final AuthorizationResponse.Encoder authorizationResponseEncoder;

  @Inject
  public LoginAuthHandler(
      AuthenticationService authenticationService,
      AuthorizationService authorizationService,
      LoginRequest.Decoder loginRequestDecoder,
      OTPValidateRequestDecoder otpValidateRequestDecoder,
      AuthorizationResponse.Encoder authorizationResponseEncoder
  ) {
    this.authenticationService = authenticationService;
    this.authorizationService = authorizationService;
    this.loginRequestDecoder = loginRequestDecoder;
    this.otpValidateRequestDecoder = otpValidateRequestDecoder;
    this.authorizationResponseEncoder = authorizationResponseEncoder;
  }

  /**
   * Built fresh on each call. validateOtp builds it once and passes the same context to both
   * authorize and validateOtp.
   */
  private static Context context(ApiRequest request) {
    return new HttpContextExtractor(request.getRequest(), request.getChannelHandlerContext()).extract();
  }

  /**
   * The status depends on the kind of error, as chosen by AuthUtils.
   */
  private static HttpResponse refused(Throwable err) {
    return HttpResponses.withStatus(AuthUtils.getErrorResponseStatus(err));
  }

  /**
   * If the token cannot be encoded, the response comes from withException instead of a cookie
   * answer.
   */
  private HttpResponse answer(TokenInformation tokenInformation, AuthorizationResponse authorization) {
    return authenticationService.encode(tokenInformation)
        .map(encoded -> {
          // The suite cookie is set on every successful answer, so a following validateOtp call
          // can find the token.
          final HttpHeaders headers = AuthUtils.createHeaderCookie(UserGateway.ZX_COOKIE_NAME, encoded);
          // While 2FA is pending the host cookie is held back; validateOtp later calls answer with
          // noNeed2FA to add it. A token without a host token adds no second cookie.
          if (!authorization.need2fa()) {
            tokenInformation.getZimbraToken().ifPresent(hostToken -> headers.add(
                AuthUtils.createHeaderCookie(UserGateway.ZM_COOKIE_NAME, hostToken)));
          }
          headers.add(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
          return HttpResponses.withContent(HttpResponseStatus.OK,
              authorizationResponseEncoder.encode(authorization), Optional.of(headers));
        })
        .getOrElse(HttpResponses::withException);
  }

  public HttpResponse login(ApiRequest request) {
    // A failure to read the body and a failure to decode it both end as 400.
    final Try<LoginRequest> loginRequest = request.getBodyAsString().flatMap(loginRequestDecoder::decode);
    if (loginRequest.isFailure()) {
      return HttpResponses.badRequest();
    }
    // getOrThrow cannot throw here, because the failure case has already returned.
    return authenticationService.authenticate(context(request), loginRequest.getOrThrow())
        .map(response -> answer(response.getAuthManagerResponse().getTokenInformation(),
            response.getAuthorizationResponse()))
        .getOrElse(LoginAuthHandler::refused);
  }

  /**
   * The token must still be valid (not revoked nor expired); one that needs no OTP any more is
   * answered as validated.
   */
  public HttpResponse validateOtp(ApiRequest request) {
    final Try<OTPValidateRequest> otp = request.getBodyAsString().flatMap(otpValidateRequestDecoder::decode);
    // The token comes from the suite cookie that login set; a missing cookie or a token that does
    // not decode gives 400, as a bad body does.
    final Optional<TokenInformation> token = LogoutAuthHandler.cookie(request, UserGateway.ZX_COOKIE_NAME)
        .flatMap(it -> authenticationService.decodeToken(it).toOptional());
    if (otp.isFailure() || !token.isPresent()) {
      return HttpResponses.badRequest();
    }
    final Context ctx = context(request);
    // If the authorization has no 2FA pending, the code is not checked and the answer is 200 with
    // both cookies. With 2FA pending, a wrong code gives 401. If authorize fails, for example for
    // a revoked token, the status comes from refused.
    return authorizationService.authorize(ctx, token.get(), false)
        .map(authorization -> !authorization.need2fa()
            || authorizationService.validateOtp(token.get(), otp.getOrThrow(), ctx))
        .map(valid -> valid
            ? answer(token.get(), AuthorizationResponse.noNeed2FA())
            : HttpResponses.unauthorized())
        .getOrElse(LoginAuthHandler::refused);
  }
}

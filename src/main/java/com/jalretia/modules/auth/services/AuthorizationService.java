package com.jalretia.modules.auth.services;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Error.AuthorizationError;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ForbiddenIpChange;
import com.jalretia.lib.Error.NoSuchDomainError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Guard;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.LogAttemptListener;
import com.jalretia.modules.auth.RetryAttemptsOTPCounter;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.auth.entities.AuthorizationPolicy;
import com.jalretia.modules.auth.entities.AuthorizationResponse;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.OtpChoice;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.entities.StaticOtpCodeTable;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.entities.TrustedDevice;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httpresponse.v1.OTPValidateRequest;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.exceptions.RemoteErrorException;
import com.jalretia.modules.auth.otp.OtpValidator;
import com.jalretia.modules.auth.otp.OtpValidatorFactory;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.services.email.auth.StaticOTPUsageEmail;
import com.jalretia.modules.auth.services.handlers.OTPValidateRequestDecoder;
import com.jalretia.modules.auth.services.handlers.OTPValidateRequestEncoder;
import com.jalretia.modules.chat.v3.email.Email;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * This class exposes methods to check authorizations and OTP. The authorization methods
 * can be triggered either by a local request or by a remote proxy request.
 * A call for local or remote request is defined on the account state.
 * A remote request invoke a method of an other module on a remote socket.
 */
@Singleton
public class AuthorizationService implements Service {

  /**
   * JSON keys shared by both ends of a ZxLink exchange. The remote server must use the same names.
   */
  public static final String OK = "ok";
  public static final String MESSAGE = "message";
  public static final String ERROR_CODE = "errorCode";
  public static final String ERROR_MESSAGE = "errorMessage";
  public static final String ERROR_TYPE = "errorType";
  public static final String RESPONSE_DATA = "responseData";
  public static final String ACTION = "action";
  public static final String TOKEN_INFORMATION = "tokenInformation";
  public static final String OTP_VALIDATE_REQUEST = "otpValidateRequest";
  public static final String OTP_VALIDATED = "otpValidated";
  public static final String CTX = "ctx";
  public static final String IS_SAML = "isSaml";
  public static final String NEEDS_TOKEN = "needsToken";
  public static final String ENSURE_TOKEN_ACTIVE = "ensureTokenActive";
  public static final String  ZXLINK = "zxlink";
  public static final String  MODULE = "module";
  /**
   * Services for which the account-level web 2FA enforcement also applies.
   */
  public static final List<String> WEB_UI_SERVICES = Arrays.asList(
      Credential.Service.WebAdminUI.toString(),
      Credential.Service.WebUI.toString(),
      Credential.Service.ZmWebUI.toString()
  );

  private final LogAttemptListener mAuditLogger;
  private final Clock mClock;
  /**
   * Read without the lock in the authorize path. The lock only serialises start and stop, which
   * are idempotent.
   */
  private volatile boolean mStarted;
  private final ReentrantLock mLock;
  private final AuthorizationPolicy.Decoder authorizationPolicyDecoder;
  private final Provisioning provisioning;
  private final IOtpRepository otpRepository;
  private final ConfigProvider configProvider;
  private final RetryAttemptsOTPCounter retryAttemptsOTPCounter;
  private final ITokenRepository tokenRepository;
  private final ITrustedDeviceRepository trustedDeviceRepository;

  private final AnonymousClusterService anonymousClusterService;

  private final TokenInformation.Encoder tokenInformationEncoder;
  private final TokenInformation.Decoder tokenInformationDecoder;
  private final AuthorizationResponse.Encoder authorizationResponseEncoder;

  private final AuthorizationResponse.Decoder authorizationResponseDecoder;
  private final ZxLinkStreamProvider zxLinkStreamProvider;
  private final OTPValidateRequestEncoder otpValidateRequestEncoder;
  private final OTPValidateRequestDecoder otpValidateRequestDecoder;
  private final EmailTransport emailTransport;
  private final EmailMessageFactory emailMessageFactory;

  /**
   * Authorization service contructor
   *
   * @param auditLogger The audit logger instance
   * @param clock  A Clock instance
   * @param authorizationPolicyDecoder The decoder of auth policies
   * @param configProvider The ConfigProvider instance, used to retrieve configs
   * @param provisioning An istance of the Provisioning
   * @param otpRepository The OTP repository
   * @param retryAttemptsOTPCounter The OTP retries counters
   * @param tokenRepository The Token repository
   * @param trustedDeviceRepository The repository for thrusted devices
   * @param anonymousClusterService The service handling anonymous tokens and access resources
   * @param tokenInformationEncoder The token information encoder
   * @param tokenInformationDecoder The token information decoder
   * @param authorizationResponseEncoder The response encoded
   * @param authorizationResponseDecoder The response decoder
   * @param zxLinkStreamProvider  The streamprovider for ZxLink streams
   * @param otpValidateRequestEncoder  The OTP validate request encoder
   * @param otpValidateRequestDecoder  The OTP valudate request decodere
   * @param emailTransport The transport used to send notification emails
   * @param emailMessageFactory The factory used to build notification emails
   */
  @Inject
  public AuthorizationService(
      final AuthorizationLogAttemptListeners auditLogger,
      final Clock clock,
      final AuthorizationPolicy.Decoder authorizationPolicyDecoder,
      final ConfigProvider configProvider,
      final Provisioning provisioning,
      final IOtpRepository otpRepository,
      final RetryAttemptsOTPCounter retryAttemptsOTPCounter,
      final ITokenRepository tokenRepository,
      final ITrustedDeviceRepository trustedDeviceRepository,
      final AnonymousClusterService anonymousClusterService,
      final TokenInformation.Encoder tokenInformationEncoder,
      final TokenInformation.Decoder tokenInformationDecoder,
      final AuthorizationResponse.Encoder authorizationResponseEncoder,
      final AuthorizationResponse.Decoder authorizationResponseDecoder,
      final ZxLinkStreamProvider zxLinkStreamProvider,
      final OTPValidateRequestEncoder otpValidateRequestEncoder,
      final OTPValidateRequestDecoder otpValidateRequestDecoder,
      final EmailTransport emailTransport,
      final EmailMessageFactory emailMessageFactory) {
    this.mAuditLogger = auditLogger;
    this.mClock = clock;
    this.configProvider = configProvider;
    this.retryAttemptsOTPCounter = retryAttemptsOTPCounter;
    this.authorizationPolicyDecoder = authorizationPolicyDecoder;
    this.provisioning = provisioning;
    this.otpRepository = otpRepository;
    this.tokenRepository = tokenRepository;
    this.trustedDeviceRepository = trustedDeviceRepository;
    this.anonymousClusterService = anonymousClusterService;
    this.tokenInformationEncoder = tokenInformationEncoder;
    this.tokenInformationDecoder = tokenInformationDecoder;
    this.authorizationResponseEncoder = authorizationResponseEncoder;
    this.authorizationResponseDecoder = authorizationResponseDecoder;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
    this.otpValidateRequestEncoder = otpValidateRequestEncoder;
    this.otpValidateRequestDecoder = otpValidateRequestDecoder;

    this.mStarted = false;
    this.mLock = new ReentrantLock();
    this.emailTransport = emailTransport;
    this.emailMessageFactory = emailMessageFactory;
  }

  /**
   *  Starts the service.
   *
   * @throws ServiceStartException
   */
  @Override
  public void start() throws ServiceStartException {
    try (final Guard ignored = new Guard(mLock)) {
      if (!mStarted) {
        ZELog.auth.info("Authorization service started");
        mStarted = true;
      }
    }
  }

  /**
   * Stops the service.
   */
  @Override
  public void stop() {
    try (final Guard ignored = new Guard(mLock)) {
      if (mStarted) {
        ZELog.auth.info("Authorization service stopped");
        mStarted = false;
      }
    }
  }

  /**
   * Get an authorization policy instance based on the service an the available domain.
   *
   * @param service The service to be authorized
   * @param domain The domain assigned to the Account specified in the token
   * @return The authorization policy instance based on the service and domain
   */
  @Nonnull
  @VisibleForTesting
  Try<AuthorizationPolicy> getPolicy(Credential.Service service,
                                     final Domain domain) {
    // An exception from the config lookup and a decode failure both surface as a failure of the
    // returned Try.
    return Try.of(() -> configProvider.getDomainConfig().getPolicyForService(domain, service))
        .flatMap(authorizationPolicyDecoder::decode);
  }

  /**
   * Authorize a request depending on the token Information received
   *
   * @param context The context of the request
   * @param tokenInformation The token information specified in the request
   * @return The Try of the authorization response
   */
  public Try<AuthorizationResponse> authorize(final Context context,
                                              final TokenInformation tokenInformation) {
    return authorize(context, tokenInformation, true, false, true);
  }

  /**
   *  Authorize a request depending on the token information received
   *
   * @param context The context of the request
   * @param tokenInformation The token information associated to the request
   * @param ensureTokenIsActive A flag used to check if the token has to be active or not
   * @return The Try of the authorization response
   */
  public Try<AuthorizationResponse> authorize(final Context context,
                                              final TokenInformation tokenInformation,
                                              final boolean ensureTokenIsActive) {
    return authorize(context, tokenInformation, ensureTokenIsActive, false, true);
  }

  private Try<AuthorizationResponse> checkLocalToken(final TokenInformation tokenInformation,
                                                     final Context context,
                                                     final boolean ensureTokenIsActive,
                                                     final boolean isSaml,
                                                     final boolean needsToken) {
    // One timestamp is shared by the checks and both audit entries.
    final long now = mClock.now();
    return checkToken(tokenInformation, context, now, ensureTokenIsActive, isSaml, needsToken)
        .map(authorizationResponse -> {
          // Activation is deferred while a second factor is pending. validateLocalOtp activates
          // the token only after a valid OTP.
          if (!authorizationResponse.need2fa()) {
            tokenRepository.activateToken(tokenInformation.tokenId());
          }
          mAuditLogger.logSuccessfulAuthorization(tokenInformation, context, now);
          return Try.success(authorizationResponse);
        })
        .getOrElse(err -> {
          mAuditLogger.logUnsuccessfulAuthorization(tokenInformation, context, now);
          return Try.failure(exceptionToZxError(err));
        });
  }

  /**
   * Perfrom an authorization request, locally or through the account's mail host.
   * Authorization also take place on saml requests
   *
   * @param context The context of the request
   * @param tokenInformation The token information to authorize
   * @param ensureTokenIsActive A flag, check if the token is active
   * @param isSaml The flag indicating if the authorization as to be done with SAML
   * @param needsToken A flag, check if the token is required
   * @return The Try of the authorization response
   */
  Try<AuthorizationResponse> authorize(final Context context,
                                              final TokenInformation tokenInformation,
                                              final boolean ensureTokenIsActive,
                                              final boolean isSaml,
                                              final boolean needsToken) {
    // Non-anonymous tokens are checked on the server hosting the account, locally or by proxy to
    // its mail host. When stopped, every request fails with SERVICE_NOT_RUNNING.
    if (mStarted) {
      if (!tokenInformation.isAnonymous()) {
        return assertAccount(tokenInformation.user())
            .map(account -> {
              if (provisioning.onLocalServer(account)) {
                return checkLocalToken(tokenInformation, context, ensureTokenIsActive, isSaml,
                    needsToken);
              } else {
                return proxyAuthorize(account.getMailHost(), context, tokenInformation,
                    ensureTokenIsActive, isSaml, needsToken);
              }
            })
            .getOrElse(Try::failure);
      }
    } else {
      return Try.failure(new ZxError(ErrorCodes.SERVICE_NOT_RUNNING));
    }
    // Reached only while started and only for anonymous tokens. They have no account to locate, so
    // they are always checked on this server.
    return checkLocalToken(tokenInformation, context, ensureTokenIsActive, isSaml,
        needsToken);
  }

  /**
   * Perform a proxy authorization for requests on a remote account.
   *
   * @param mailHost The Mail Host address we want to connect to
   * @param ctx The context instance
   * @param tokenInformation The token information to be sent
   * @param ensureTokenIsActive A flag, check if the token is active
   * @param isSaml The flag indicating if the authorization as to be done with SAML
   * @param needsToken A flag, check if the token is required
   * @return The result Try instance
   */
  private Try<AuthorizationResponse> proxyAuthorize(final String mailHost,
      final Context ctx,
      final TokenInformation tokenInformation,
      final boolean ensureTokenIsActive,
      final boolean isSaml,
      final boolean needsToken) {
    ZELinkStream stream = null;
    Try<AuthorizationResponse> result = null;
    try {
      stream = zxLinkStreamProvider.getStreamTo(mailHost);
      final JSONObject proxyRequest = new JSONObject();
      // These keys mirror what authorize(ZELinkStream, JSONObject) reads on the receiving server.
      // Renaming one side breaks the other.
      proxyRequest.put(ZXLINK, true);
      proxyRequest.put(MODULE, "ZxAuth");
      proxyRequest.put(ACTION, "remoteAuthorization");
      proxyRequest.put(TOKEN_INFORMATION,
          tokenInformationEncoder.encode(tokenInformation).toJsonString());
      proxyRequest.put(CTX, ctx.toContainer().toJsonString());
      proxyRequest.put(ENSURE_TOKEN_ACTIVE, ensureTokenIsActive);
      proxyRequest.put(IS_SAML, isSaml);
      proxyRequest.put(NEEDS_TOKEN, needsToken);

      stream.writeHeader(proxyRequest);
      stream.writeEndOfPacket();

      // No packet back is reported as a connection error to that mail host.
      if (stream.readPacket()) {
        final JSONObject response = stream.getJSON();
        final boolean isOK = response.getBoolean(OK);
        if (isOK) {
          final String responseData = response.getString(RESPONSE_DATA);
          result = authorizationResponseDecoder.decode(responseData)
              .mapError(this::exceptionToZxError);
        } else {
          final ErrorCode errorCode =
              ErrorCodes.fromString(response.getString(ERROR_CODE));
          final String message = response.getString(ERROR_MESSAGE);
          // A missing errorType defaults to AUTHENTICATION. An unknown name makes valueOf throw,
          // and the catch below turns that into a failure.
          final String type =
              response.optString(ERROR_TYPE, RemoteErrorException.Type.AUTHENTICATION.name());
          result = Try
              .failure(
                  new RemoteErrorException(
                      errorCode,
                      message,
                      RemoteErrorException.Type.valueOf(type)
                  )
              );
        }
      } else {
        result = Try.failure(new UnableToConnectToServerError(mailHost));
      }
    } catch (final Throwable e) {
      result = Try.failure(e);
    } finally {
      // The stream is closed on every path, including exceptions.
      ZEUtils.closeQuietly(stream);
    }

    return result;
  }

  /**
   * Handles an authorization request received through a ZxLink stream.
   *
   * @param stream The stream instance used to send/receive data.
   * @param request The request.
   */
  public void authorize(final ZELinkStream stream,
                        final JSONObject request) {
    final JSONObject response = new JSONObject();
    final String ctxStr = request.getString(CTX);
    final String payloadStr = request.getString(TOKEN_INFORMATION);
    // Missing or unreadable flags default to needsToken true, isSaml false and ensureTokenIsActive
    // true. These are the same values the two-argument authorize overload passes.
    final boolean needsToken = Try.of(() -> request.getBoolean(NEEDS_TOKEN))
        .orElse(true);
    final boolean isSaml = Try.of(() -> request.getBoolean(IS_SAML)).orElse(false);
    final boolean ensureTokenIsActive = Try.of(() -> request.getBoolean(
        ENSURE_TOKEN_ACTIVE)).orElse(true);

    final Try<TokenInformation> tokenInformationTry = tokenInformationDecoder.decode(payloadStr);
    final Try<Context> contextTry = Try.of(() -> Context.fromContainer(ZEUtils.buildContainer(ctxStr)));
    Try.of(() -> {
      if (tokenInformationTry.isFailure() || contextTry.isFailure()) {
        response.put(OK, false);
        response.put(MESSAGE,
            contextTry.isFailure()
                ? contextTry.getErrorOrThrow()
                : tokenInformationTry.getErrorOrThrow()
        );
      } else {
        final Try<AuthorizationResponse> authorize = authorize(contextTry.getOrThrow(),
            tokenInformationTry.getOrThrow(), ensureTokenIsActive, isSaml,
            needsToken);
        authorize.ifPresent(data -> {
          response.put(OK, true);
          response.put(RESPONSE_DATA, authorizationResponseEncoder.encode(data));
        })
            .ifFailure(err -> {
              response.put(OK, false);
              // errorCode and errorType are sent only when the failure maps to a ZxError.
              // errorMessage is always sent.
              final Optional<ZxError> zxError = AuthUtils.asZxError(err);
              zxError.ifPresent(error -> response.put(ERROR_CODE, error.getCode().getCodeString()));
              response.put(ERROR_MESSAGE, err.getMessage());
              zxError.map(AuthUtils::getErrorType).ifPresent(
                  errorType -> response.put(ERROR_TYPE, errorType));
            });
      }
      stream.writeHeader(response);
      stream.writeEndOfPacket();
      return null;
    });
    ZEUtils.closeQuietly(stream);
  }

  public ZxError exceptionToZxError(final Throwable err) {
    ZELog.auth.err(err.getMessage());
    // An AuthorizationError is returned unchanged. Anything else is wrapped with its message. The
    // message is logged in both cases.
    return Try.cast(err, AuthorizationError.class)
        .getOrElse(ignored -> new AuthorizationError(err.getMessage()));
  }

  /**
   * Build a check telling if an IP address is in one of the trusted ranges.
   *
   * @param trustedIpRanges The trusted IP ranges.
   * @return A function returning true if the IP address is in a range, false otherwise.
   */
  static Function<String, Boolean> checkInputIpRange(final Set<String> trustedIpRanges) {
    return ip -> trustedIpRanges.stream()
        .anyMatch(range -> {
          SubnetUtils subnetUtils = new SubnetUtils(range);
          subnetUtils.setInclusiveHostCount(true);
          return subnetUtils.getInfo().isInRange(ip);
        });
  }

  /**
   * Allows to verify if an IP is in an allowed IP range.
   *
   * @param originalAddress Original Address
   * @param trustedIpRange The trusted IP range
   * @return true if is an IP in an allowed IP range, false otherwise.
   */
  private boolean ipIsInAllowedIpRange(final String originalAddress,
                                       final Set<String> trustedIpRange) {
    // A null address is outside every range, and the ranges are not parsed.
    return Optional.ofNullable(originalAddress)
        .map(checkInputIpRange(trustedIpRange))
        .orElse(false);
  }

  /**
   * Check token for a specified service.
   *
   * @param context The context instance
   * @return The optional instance with an optional Throwable
   */
  @VisibleForTesting
  Function<TokenInformation, Optional<Throwable>> checkTokenValidForService(
      final Context context) {
    // Any exception from parsing the context service is returned as the error instead of being
    // thrown.
    return token -> (Optional) Try.of(() -> {
      if (Credential.Service.fromString(context.service()).equals(token.service())) {
        return Optional.empty();
      } else {
        return Optional.of(new ZxError(SeverityLevel.ERROR, ErrorCodes.SERVICE_NOT_IN_TOKEN_SERVICES));
      }
    }).getOrElse(Optional::of);
  }

  /**
   * CHeck if the token is not expired
   *
   * @param now the instance of now time
   * @return An optional of throwable indicating if the token is not expired
   */
  @VisibleForTesting
  Function<TokenInformation, Optional<Throwable>> checkTokenNotExpired(long now) {
    return (token) -> {
      // Strict comparison: a token whose expiration equals now is already expired.
      if (now < token.expirationTimestamp()) {
        return Optional.empty();
      } else {
        return Optional.of(new RuntimeException("Token expired"));
      }
    };
  }

  /**
   * Check if the token is anonymous an it is not revoked
   *
   * @param ctx The context instance
   * @return An optional Throwable
   */
  @VisibleForTesting
  private Function<TokenInformation, Optional<Throwable>> isTokenAnonymousNotRevoked(final Context ctx) {
    // Anonymous tokens go token, then access resource, then redirect URL check. Each lookup
    // failure is replaced by a fixed message. The endpoint only has to appear as a substring of
    // the redirect URL.
    return tokenInformation -> {
      final Try<Optional<Throwable>> token_is_revoked = anonymousClusterService
          .getToken(tokenInformation.tokenId())
          .mapError(err -> new RuntimeException("Token is revoked"))
          .flatMap(anonymousToken -> anonymousClusterService
              .getAccessResource(anonymousToken.getAccessResourceId())
              .mapError(err -> new RuntimeException("Resource not found.")))
          .map(accessResource -> {
            if (!accessResource.getRedirectUrl().contains(ctx.getEndpoint())) {
              return Optional.of(new RuntimeException("Different URL."));
            } else {
              return Optional.empty();
            }
          });

      return token_is_revoked
          .getOrElse(err -> Optional.<Throwable>of(err));
    };
  }

  /**
   * Check if the token is revoked or not
   *
   * @param token The token information to check
   * @param needsToken Indicates if token check is needed
   * @return An optional Throwable, present if the token is revoked
   */
  private Optional<Throwable> checkTokenNotRevoked(final TokenInformation token,
                                                   final boolean needsToken) {
    // With needsToken false the repository is not consulted. If the lookup throws, the token
    // counts as revoked.
    if (!needsToken) {
      return Optional.empty();
    } else if (Try.of(() -> tokenRepository.isTokenValidById(token.tokenId() ))
        .orElse(false)) {
      return Optional.empty();
    }
    return Optional.of(new RuntimeException("Token is revoked"));
  }

  /**
   * Combine checks into one returning the first error found
   *
   * @param funs The checks, applied in order
   * @param <T> The type of the checked value
   * @return A function returning the first error, or an empty Optional
   */
  @SafeVarargs
  public final <T> Function<T, Optional<Throwable>> getError(
      final Function<T, Optional<Throwable>>... funs) {
    // Checks run in the given order and stop at the first error, so later checks are not evaluated
    // once one fails. With no checks the result is empty.
    return (tokenInformation) -> {
      Optional<Throwable> optionalError = Optional.empty();
      for (Iterator<Function<T, Optional<Throwable>>> it = Arrays.stream(funs).iterator();
           it.hasNext() && !optionalError.isPresent(); ) {
        final Function<T, Optional<Throwable>> op = it.next();
        optionalError = op.apply(tokenInformation);
      }
      return optionalError;
    };
  }

  /**
   * Get if a provided token os valid
   *
   * @param ctx          The context for the request
   * @param now          The instance of the current time
   * @param ensureTokenIsActive A flag. used to check if the token has to be active
   * @param needsToken A flag. used to check if the token is required
   * @return The Optional Throwable instance
   */
  private Function<TokenInformation, Optional<Throwable>> getTokenCheck(final Context ctx,
      final long now, final boolean ensureTokenIsActive, boolean needsToken) {

    // The order decides which error is reported: revocation in the repository first, then expiry,
    // service match and activity.
    return getError(tokenInformation -> checkTokenNotRevoked(tokenInformation, needsToken),
        checkTokenNotExpired(now), checkTokenValidForService(ctx),
        checkTokenActive(ensureTokenIsActive));
  }

  /**
   * Check if the anonymous token is valid
   *
   * @param ctx   The context of the request
   * @param now The instance of the current time
   * @return The Optional Throwable instance
   */
  private Function<TokenInformation, Optional<Throwable>> getAnonymousTokenCheck(
      final Context ctx,
      final long now) {
    // Anonymous tokens skip the revocation repository, the service and activity checks, and
    // needsToken.
    return getError(isTokenAnonymousNotRevoked(ctx), checkTokenNotExpired(now));
  }

  /**
   * Check if a token is valid
   *
   * @param tokenInformation  The token information instance
   * @param ctx           The context of the request
   * @param now           The instance of the current time
   * @param ensureTokenIsActive A flag. used to check if the token has to be active
   * @param isSaml The flag indicates if SAML is the service passed in the context
   * @param needsToken A flag. used to check if token is required
   * @return The result of the check
   */
  private Try<AuthorizationResponse> checkToken(TokenInformation tokenInformation,
                                                Context ctx,
                                                final long now,
                                                final boolean ensureTokenIsActive,
                                                final boolean isSaml,
                                                final boolean needsToken) {
    // Anonymous tokens never reach account verification or 2FA. On success they always get
    // noNeed2FA.
    if (tokenInformation.isAnonymous()) {
      final Optional<Throwable> errOptAnonymous = getAnonymousTokenCheck(ctx, now)
          .apply(tokenInformation);

      return errOptAnonymous
          .<Try<AuthorizationResponse>>map(Try::failure)
          .orElseGet(() -> Try.success(AuthorizationResponse.noNeed2FA()));
    }

    final Optional<Throwable> errOpt = getTokenCheck(ctx, now, ensureTokenIsActive, needsToken)
        .apply(tokenInformation);

    return errOpt
        .<Try<AuthorizationResponse>>map(Try::failure)
        .orElseGet(() -> assertAccount(tokenInformation.user())
            .map(account -> verifyTokenForAccount(tokenInformation, account,
                ctx, isSaml, needsToken)));
  }

  /**
   * Check if the token provided is active
   *
   * @param ensureTokenIsActive A flag. used to check if the token has to be active
   * @return The function to perform the check
   */
  private Function<TokenInformation, Optional<Throwable>> checkTokenActive(
      boolean ensureTokenIsActive) {
    // With the flag off, inactive tokens pass this check.
    return (tokenInformation) -> ensureTokenIsActive && !tokenInformation.isActive()
        ? Optional.of(new RuntimeException("Token is not active"))
        : Optional.empty();
  }

  /**
   * Retrieve an account instance starting from its id
   *
   * @param accountId The unique identifie of an account
   * @return The Try of the Account instance
   */
  private Try<Account> assertAccount(final String accountId) {
    return Try.of(() -> provisioning.assertAccountById(accountId));
  }

  /**
   * Retrieve the proper 2FA policy from a specified service and account
   *
   * @param policy The existing policy for the 2FA
   * @param account The account information
   * @param service The service provided for the policy evaluation
   * @return The effective 2FA policy
   */
  private Policy2FA getEffectivePolicy2FA(final AuthorizationPolicy policy,
                                          final Account account,
                                          final Credential.Service service) {
    final Policy2FA policy2FA = policy.getPolicy2FA();
    // For web UI services, the stricter of the domain policy and the account's web enforcement
    // applies, chosen by the higher numeric value. Other services use the domain policy unchanged.
    if (WEB_UI_SERVICES.contains(service.name())) {
      final Policy2FA accountPolicy2FAForWeb = configProvider
          .getAccountConfig().get2FAEnforceForWeb(account);
      return Policy2FA
          .fromValue(Math.max(policy2FA.getValue(), accountPolicy2FAForWeb.getValue()));
    } else {
      return policy2FA;
    }
  }

  /**
   * Determines if the user is inside a trusted network
   * @param context The context of the request
   * @param policy The policy holding the trusted IP ranges
   * @return true if the request address is in a trusted range, false otherwise
   */
  private boolean isInsideTrustedNetwork(final Context context,
                                         final AuthorizationPolicy policy) {
    // A request without an original address is never inside the trusted network.
    return context
        .originalAddress()
        .map(address -> ipIsInAllowedIpRange(address, policy.getTrustedIpRange()))
        .orElse(false);
  }

  /**
   * Verify the token provided for a given account.
   *
   * @param tokenInformation the TokenInformation instance
   * @param account the Account instance
   * @param ctx The context of the request
   * @param isSaml The flag, indicates if SAML is the service provided via context
   * @param needsToken A flag. used to check if the token is required
   * @return The authorization response verification
   * @throws ZxError in case of errors
   */
  private AuthorizationResponse verifyTokenForAccount(TokenInformation tokenInformation,
                                                      Account account, Context ctx, boolean isSaml,
                                                      boolean needsToken) throws ZxError {
    // An unknown service in the context becomes an AuthorizationError.
    final Credential.Service service = Try
        .of(() -> Credential.Service.fromString(ctx.service()))
        .getOrThrow(err->new AuthorizationError(err.getMessage()));
    final Optional<Domain> domainOpt = Optional.ofNullable(provisioning.getDomain(account));
    final Domain domain;
    if (!domainOpt.isPresent()) {
      throw new NoSuchDomainError(account.getDomainName());
    }
    domain = domainOpt.get();
    // A config or decoding failure when reading the policy becomes an AuthorizationError.
    final AuthorizationPolicy policy = getPolicy(service, domain)
        .getOrThrow(err->new AuthorizationError(err.getMessage()));
    if (needsToken) {
      final Try<Optional<Token>> tokenById =
          Try.of(() -> tokenRepository.getTokenById(tokenInformation.tokenId()));
      //The token is tracked in the repository.
      if (tokenById.isSuccess()) {
        // The token is tracked but no longer present, so it is rejected as invalidated.
        final Token token = tokenById.getOrThrow().orElseThrow(()
            -> new AuthorizationError(String.format("Token %s invalidated for user %s",
              tokenInformation.tokenId(),
              tokenInformation.user())));
        // SAML requests return before the IP pinning and 2FA evaluation.
        if (isSaml) {
          return AuthorizationResponse.noNeed2FA();
        }
        // IP pinning applies only to active tokens. Inactive ones go on to the 2FA evaluation.
        if (token.isActive()) {
          if (policy.ipCanChange())
            return AuthorizationResponse.noNeed2FA();
          // When the IP may not change, both the request and the token address must be known. A
          // missing one is rejected, and the log names which side lacked it.
          if (!ctx.originalAddress().isPresent() || !token.getIpAddress().isPresent()) {
            ZELog.auth.warn("Ip cannot change but missing info on "+(ctx.originalAddress().isPresent()?"token":"request"));
            throw new ForbiddenIpChange();
          }
          // Exact string comparison, so the same address written in a different notation counts as
          // a change.
          if (!token.getIpAddress().get().equals(ctx.originalAddress().get())) {
            ZELog.auth.warn(String.format("Ip changed: token ip %s request ip %s",
                token.getIpAddress().get(),
                ctx.originalAddress().get()));
            throw new ForbiddenIpChange(ctx.originalAddress().get());
          }
        }
      }
    }
    // NO_2FA or a trusted network bypass 2FA entirely. A trusted device is honoured only under
    // DEVICE_2FA and a trusted IP only under IP_2FA. Failing those, the code falls through to
    // requiring an OTP.
    final Policy2FA effectivePolicy2FA = getEffectivePolicy2FA(policy, account, service);
    if (Policy2FA.NO_2FA.equals(effectivePolicy2FA)
        || isInsideTrustedNetwork(ctx, policy)) {
      return AuthorizationResponse.noNeed2FA();
    } else {
      if (Policy2FA.DEVICE_2FA.equals(effectivePolicy2FA)) {
        final Optional<AuthorizationResponse> authorizationResponse = checkDevice(tokenInformation,ctx);
        if (authorizationResponse.isPresent()) {
          return AuthorizationResponse.noNeed2FA();
        } else {
          ZELog.auth.info("No trusted device");
        }
      } else if (Policy2FA.IP_2FA.equals(effectivePolicy2FA)) {
        final Optional<AuthorizationResponse> authorizationResponse = checkIp(tokenInformation,ctx);
        if (authorizationResponse.isPresent()) {
          return AuthorizationResponse.noNeed2FA();
        } else {
          ZELog.auth.info("No trusted ip");
        }
      }
      // Only WebUI and MobileApp can be challenged. Any other service that needs 2FA is rejected
      // rather than let through.
      if (!is2FASupported(service)) {
        throw new AuthorizationError("Unsupported 2FA for service "+service.name());
      }
      final String userId = account.getId();
      final List<OtpChoice> totpList = getTotpList(userId);
      // An account with no OTP enrolled is rejected rather than let through.
      if (totpList.isEmpty()) {
        throw new AuthorizationError(String.format("Missing 2FA for the account %s", userId));
      }
      return AuthorizationResponse.need2FA(totpList);
    }
  }

  /**
   * Check if the 2FA for the given service is supported
   *
   * @param service The service we want to check
   * @return true if the feauture is supported, false otherwise
   */
  private boolean is2FASupported(final Credential.Service service) {
    return Arrays.asList(
        Credential.Service.WebUI,
        Credential.Service.MobileApp
    ).contains(service);
  }

  /**
   * Check the trusted status for IPs and devices
   *
   * @param value The device Id or the IP
   * @param authDbStatementsFunc The DB statement executed for the check
   * @return The trused or not trusted response coming from the Optional instance
   */
  Optional<AuthorizationResponse> checkTrusted(final String value,
                                               final Function<String, Try<List<TrustedDevice>>> authDbStatementsFunc) {
    // Any non-empty result counts as trusted. A failed lookup is logged and treated as not
    // trusted.
    return authDbStatementsFunc.apply(value)
            .map(trustedIpsOrDevices -> {
              if (ZEUtils.toCollection(trustedIpsOrDevices).size() > 0) {
                return Optional.of(AuthorizationResponse.noNeed2FA());
              } else {
                return Optional.<AuthorizationResponse>empty();
              }
            })
            .mapError(e -> {
              ZELog.auth.warn(ZEUtils.exceptionToString(e));
              return e;
            })
            .getOrElse(Optional::empty);
  }

  /**
   * Return the list of OTP available in an account.
   *
   * @param userId The unique identifier of an account.
   * @return The OTP choices of the account
   */
  private List<OtpChoice> getTotpList(String userId) {
    return otpRepository.getOtpByUserId(userId)
        .stream()
        .map(otpRecord -> new OtpChoice(otpRecord.getId().toString(), otpRecord.getLabel()))
        .collect(Collectors.toList());
  }

  /**
   * Get if the provided device is trusted.
   *
   * @param tokenInformation The token information instance
   * @param ctx          The context for the request specifing the device id
   * @return If the device is trusted
   */
  @VisibleForTesting
  Optional<AuthorizationResponse> checkDevice(final TokenInformation tokenInformation,
                                              final Context ctx) {
    return ctx
        .deviceId()
        .flatMap(devId -> checkTrusted(devId,
            deviceId -> Try.of(() -> trustedDeviceRepository
                .getTrustedDeviceByAccountIdAndDeviceId( tokenInformation.user(), deviceId)))
        );
  }

  /**
   * Check if an IP is trusted.
   *
   * @param tokenInformation The token information instance
   * @param ctx    The context of the request.
   * @return A present response if the IP is trusted, empty otherwise.
   */
  @VisibleForTesting
  Optional<AuthorizationResponse> checkIp(final TokenInformation tokenInformation,
                                          final Context ctx) {
    // A request without an address fails inside the Try, so checkTrusted logs it and reports not
    // trusted.
    return checkTrusted(ctx.originalAddress().orElse(null), address -> Try.of(() ->
    {
      if (Objects.isNull(address)) {
        throw new AuthorizationError("No ip available");
      } else {
        return trustedDeviceRepository.getTrustedDeviceByAccountIdAndIp(tokenInformation.user(), address);
      }
    }));
  }

  /**
   * Validate an OTP from a request received through a ZxLink stream
   *
   * @param stream The stream instance used
   * @param request The JSONObject of the request
   */
  public void validateOtp(final ZELinkStream stream, final JSONObject request) {
    final JSONObject response = new JSONObject();
    final String ctxStr = request.getString(CTX);
    final String tokenInfoStr = request.getString(TOKEN_INFORMATION);
    final String otpValidateRequestStr = request.getString(OTP_VALIDATE_REQUEST);
    final Try<TokenInformation> tokenInformationTry = tokenInformationDecoder.decode(
        tokenInfoStr);
    final Try<OTPValidateRequest> otpValidateRequestTry = otpValidateRequestDecoder.decode(
        otpValidateRequestStr);
    Try.of(() -> {
      response.put(OK, false);
      // If the context string cannot be built, the token's extra information is used as the context.
      final Container ctxContainer = Try.of(() -> ZEUtils.buildContainer(ctxStr))
          .ifFailure(err -> {
            final TokenInformation ti = tokenInformationTry.getOrThrow();
            ZELog.auth.warn(
                String.format(
                    "OTP Validation - Context not available for token %s, user %s, server %s",
                    ti.tokenId(),
                    ti.user(),
                    ti.serverId()));
          })
          .getOrElse(() -> tokenInformationTry.getOrThrow().extraInformation());

      final Context context = Context.fromContainer(ctxContainer);
      // An empty context container is treated as a decoding failure.
      if (tokenInformationTry.isFailure()
          || otpValidateRequestTry.isFailure()
          || ctxContainer.isEmpty()) {
        response.put(OK, false);
        response.put(
            MESSAGE,
            tokenInformationTry
                .toOptionalError()
                .orElse(otpValidateRequestTry.getErrorOrThrow())
        );
      } else {
        final boolean validate = validateOtp(
            tokenInformationTry.getOrThrow(),
            otpValidateRequestTry.getOrThrow(),
            context);
        response.put(OK, true);
        response.put(OTP_VALIDATED, validate);
      }
      return null;
    });
    Try.of(() -> {
      stream.writeHeader(response);
      stream.writeEndOfPacket();
      return null;
    });
    ZEUtils.closeQuietly(stream);
  }

  /**
   * Validate an otp for domains hosted on remote server
   *
   * @param mailHost The unique identifier of the mail server
   * @param tokenInformation The token information instance
   * @param otpValidateRequest The OTP validate request
   * @param ctx The context of the request
   * @return true if the OTP is valid, false otherwise
   */
  private boolean proxyValidateOtp(final String mailHost,
                                   final TokenInformation tokenInformation,
                                   final OTPValidateRequest otpValidateRequest,
                                   final Context ctx) {
    // Fails closed: any exception, missing reply or ok=false yields false. Only ok with
    // otpValidated true returns true.
    boolean result = false;
    ZELinkStream stream = null;
    try {
      stream = zxLinkStreamProvider.getStreamTo(mailHost);
      final JSONObject proxyRequest = new JSONObject();
      proxyRequest.put(ZXLINK, true);
      proxyRequest.put(MODULE, "ZxAuth");
      proxyRequest.put(ACTION, "remoteValidateOTP");
      proxyRequest.put(TOKEN_INFORMATION,
          tokenInformationEncoder.encode(tokenInformation).toJsonString());
      proxyRequest.put(OTP_VALIDATE_REQUEST, otpValidateRequestEncoder.encode(otpValidateRequest));
      proxyRequest.put(CTX, ctx.toContainer().toJsonString());

      stream.writeHeader(proxyRequest);
      stream.writeEndOfPacket();

      if (stream.readPacket()) {
        final JSONObject response = stream.getJSON();
        final boolean isOK = response.getBoolean(OK);
        if (isOK) {
          result = response.getBoolean(OTP_VALIDATED);
        }
      }
    } catch (final Throwable e) {
      ZELog.auth.err(ZEUtils.exceptionToString(e));
    } finally {
      ZEUtils.closeQuietly(stream);
    }

    return result;
  }

  /**
   * Performs the OTP validation for accounts hosted on the local server.
   *
   * @param account The account for which the OTP validation es required.
   * @param tokenInformation The token information instance.
   * @param otpValidateRequest The request data.
   * @param ctx The context of the request
   * @return true if the OTP provided is valid, false otherwise
   */
  private boolean validateLocalOtp(final Account account,
                                   final TokenInformation tokenInformation,
                                   final OTPValidateRequest otpValidateRequest,
                                   final Context ctx) {
    // validateOtpForAccount parses the id with UUID.fromString, so a malformed id throws
    // IllegalArgumentException before either counter is updated.
    final boolean valid = validateOtpForAccount(
        otpValidateRequest.getId(),
        account,
        otpValidateRequest.getCode(),
        ctx);
    if (valid) {
      // The retry counter is updated on both outcomes, keyed by token and OTP id.
      retryAttemptsOTPCounter.successfulValidate(
          tokenInformation,
          UUID.fromString(otpValidateRequest.getId())
      );
      // A failed activation is ignored. The validation result still stands.
      Try.of(() -> tokenRepository.activateToken(tokenInformation.tokenId()));
    } else {
      retryAttemptsOTPCounter.unsuccessfulValidate(
          tokenInformation,
          UUID.fromString(otpValidateRequest.getId())
      );
    }
    // A trusted device is recorded only for a valid OTP whose request asked for it. Any failure
    // while recording is logged and does not change the result.
    if (valid && otpValidateRequest.isSecureDevice()) {
      final Container extraInfo = tokenInformation.extraInformation();
      final Long trustedDeviceExpiration = configProvider.getDomainConfig()
          .getTrustedDeviceExpiration(provisioning.getDomain(account));
      Try.of(() -> {
        trustedDeviceRepository.addTrustedDevice(
            extraInfo.get("device_id").toString(),
            extraInfo.get("ip_address").toString(),
            tokenInformation.user(),
            trustedDeviceExpiration == 0
                ? 0
                : mClock.now() + TimeUnit.DAYS.toMillis(trustedDeviceExpiration));
        return null;
      }).getOrElse(err -> {
        ZELog.auth.err(ZEUtils.exceptionToString(err));
        return null;
      });
    }
    return valid;
  }

  /**
   * Validate OTP provide for an account.
   *
   * @param tokenInformation   The token information instance
   * @param otpValidateRequest The OTP validate request
   * @param ctx           The context of the request
   * @return true if OTP is valid, false otherwise
   */
  public boolean validateOtp(final TokenInformation tokenInformation,
                             final OTPValidateRequest otpValidateRequest,
                             final Context ctx) {
    // If the account lookup fails, the OTP is treated as invalid.
    return assertAccount(tokenInformation.user())
        .map(account -> {
          if (provisioning.onLocalServer(account)) {
            return validateLocalOtp(account, tokenInformation, otpValidateRequest, ctx);
          } else {
            return proxyValidateOtp(account.getMailHost(), tokenInformation, otpValidateRequest, ctx);
          }
        })
        .orElse(false);
  }


  /**
   * Check if the OTP is valid.
   *
   * @param otpId Unique identifies of the OTP instance
   * @param account The Account instance
   * @param code  The code to check
   * @param ctx The context of the request
   * @return true if the OTP is valid, false otherwise.
   */
  private boolean validateOtpForAccount(String otpId, Account account, String code, Context ctx) {
    // An unknown OTP id gives false.
    return otpRepository.getOtpById(UUID.fromString(otpId))
        .map(otpRecord -> {
              boolean result = checkPinAndStripCode(otpRecord, code)
                  .map(strippedCode -> {
                        final long discrepancy = configProvider
                            .getDomainConfig()
                            .getOtpDiscrepancy(provisioning.getDomain(account));
                        final OtpValidator otpValidator = new OtpValidatorFactory(
                            otpRecord.getSecret(),
                            otpRecord.getAlgorithm(),
                            otpRecord.getDigitsLength(),
                            otpRecord.getPeriod(),
                            (int) discrepancy,
                            mClock).create();
                        return otpValidator.validateOtpCode(strippedCode);
                      }
                  )
                  .getOrElse(e -> {
                    ZELog.auth.err(ZEUtils.exceptionToString(e));
                    return false;
                  });
              // Static codes are tried only after the TOTP path has failed. They are compared
              // against the code exactly as submitted, with no PIN stripped.
              if (!result && CollectionUtils.isNotEmpty(otpRecord.getStaticOtpCodeTables())) {
                for (StaticOtpCodeTable staticOtpCodeTable : otpRecord.getStaticOtpCodeTables()) {
                  if (staticOtpCodeTable.getCode().equals(code)) {
                    // A static code is single use: it is deleted on match. The remaining count
                    // below is read after the deletion, so it already excludes this code.
                    otpRepository.deleteStaticCode(otpRecord.getId(), code);
                    result = true;
                    final ZonedDateTime zonedDateTime = ZonedDateTime.now(
                        account.getAccountTimeZone().getTimeZone().toZoneId());
                    final HashMap<String, String> staticOTPInfo = new HashMap<>(6);
                    final int remainingStaticCodes =
                        otpRepository.getStaticOtpCodeByOtpId(otpRecord.getId()).size();
                    staticOTPInfo.put("pinCode", code);
                    staticOTPInfo.put("browser", ctx.userAgent().orElse(""));
                    staticOTPInfo.put("date", ZEUtils.getIsoLocalDate(zonedDateTime));
                    staticOTPInfo.put("ip", ctx.originalAddress().orElse(""));
                    staticOTPInfo.put("domain", Objects.requireNonNull(provisioning.getDomain(account))
                        .getName());
                    staticOTPInfo.put("hour", ZEUtils.getTwelveHourClockTime(zonedDateTime));
                    staticOTPInfo.put("remainingCodes", String.valueOf(remainingStaticCodes));
                    staticOTPInfo.put("otpLabel", otpRecord.getLabel());
                    final String mailSubject = String.format(
                        "Jalretia Auth Notification, Static code used to log in on %s. From server %s",
                        ZEUtils.getIsoLocalDate(zonedDateTime),
                        ctx.httpOrigin());
                    final String sender =
                        this.configProvider.getGlobalConfig().getNotificationMailFrom();
                    final Account senderAccount = ZEUtils.getAccountByNameOrId(provisioning, sender);
                    sendEmail(
                        new StaticOTPUsageEmail(
                            provisioning.getLocale(account),
                            staticOTPInfo
                        ),
                        mailSubject,
                        senderAccount,
                        account.getName()
                    );
                    // Stops at the first match, so one submission consumes at most one static
                    // code.
                    break;
                  }
                }
              }
              return result;
            }
        )
        .orElse(false);
  }

  /**
   * Check if the pin provided is present in the code provided.
   *
   * @param otp The OTP
   * @param code The code to check
   * @return The code without the pin, or a failure if the pin does not match
   */
  private Try<String> checkPinAndStripCode(final OtpTableRecord otp, final String code) {
    // When a PIN is set, the submitted code must carry it at the front (prepend) or the back, and
    // the PIN is removed before the OTP check. For example, with PIN 1234 and prepend,
    // "1234567890" becomes "567890"; with append, "5678901234" becomes "567890". A mismatch
    // returns a failure, which validateOtpForAccount logs and treats as an invalid TOTP. Static
    // codes may still match afterwards.
    if (otp.getPin().isPresent()) {
      final String pin = String.valueOf(otp.getPin().get());
      if (otp.isPinPrepend()) {
        if (code.startsWith(pin)) {
          return Try.success(code.substring(pin.length()));
        }
      } else if (code.endsWith(pin)) {
        return Try.success(code.substring(0, (code.length() - pin.length())));
      }
      return Try.failure(new RuntimeException("Invalid PIN"));
    } else {
      return Try.success(code);
    }
  }

  /**
   * Failures are logged and not rethrown, so a mail error never changes the OTP validation result.
   */
  private void sendEmail(Email email,
                         String mailSubject,
                         Account sender,
                         String destination) {
    try {
      final Pair<String, Map<String, DataHandler>> renderedHtmlPair = email.renderHtmlEmail();

      EmailMessage sendingMessage = emailMessageFactory.create(
          ZEUtils.getDefaultAddress(sender),
          "JalreTia Suite",
          new String[]{destination},
          new String[]{},
          new String[]{},
          email.renderTextEmail(),
          renderedHtmlPair.getFirst(),
          mailSubject,
          renderedHtmlPair.getSecond()
      );
      emailTransport.sendMessage(sender, sendingMessage, EmailMessage.Priority.HIGH);
    } catch (Exception ex) {
      ZELog.auth.err(ZEUtils.exceptionToString(ex));
    }
  }

}

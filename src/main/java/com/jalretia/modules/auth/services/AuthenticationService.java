/*
 * Authenticates login requests by asking the method provider for a manager, then storing the
 * issued token, writing the audit log and asking the authorization service for the final response.
 * When a manager reports that the account is served by another mail host, the request is forwarded
 * over a link stream as one JSON packet. A stream-based authenticate overload reads such a packet,
 * runs the same local flow and writes one JSON reply. start and stop swap the registered managers
 * under a lock, and authenticate refuses work while stopped. Failures on every path are folded
 * into ZxError values by exceptionToZxError.
 */
package com.jalretia.modules.auth.services;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.AccountNotActiveError;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.AuthorizationError;
import com.jalretia.lib.Error.ErrorCode;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.GenericError;
import com.jalretia.lib.Error.InvalidAuthenticationCredentialError;
import com.jalretia.lib.Error.InvalidServerIdError;
import com.jalretia.lib.Error.UnableToConnectToServerError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Guard;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ThrowingConsumer;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.AuthMethodManagerProvider;
import com.jalretia.modules.auth.AuthUtils;
import com.jalretia.modules.auth.entities.AccessResource;
import com.jalretia.modules.auth.entities.AnonymousAccess;
import com.jalretia.modules.auth.entities.AnonymousAccessFactory;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.AuthorizationResponse;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.entities.tokens.factories.JalretiaTokenFactory;
import com.jalretia.modules.auth.exceptions.AccountNotCreatedException;
import com.jalretia.modules.auth.exceptions.AccountNotFoundException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationCredentialException;
import com.jalretia.modules.auth.exceptions.RemoteErrorException;
import com.jalretia.modules.auth.methods.AnonymousAuthManager;
import com.jalretia.modules.auth.methods.NoAuthManager;
import com.jalretia.modules.auth.methods.PasswordAuthManager;
import com.jalretia.modules.auth.methods.SamlManager;
import com.jalretia.modules.auth.methods.entities.AuthManagerResponse;
import com.jalretia.modules.auth.methods.entities.AuthenticationResponse;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.zimbra.common.util.ZimbraLog;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Account;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchServerException;
import org.openzal.zal.lib.Clock;

@Singleton
public class AuthenticationService implements Service {

  /**
   * Keys of the JSON packets exchanged over the link stream, written by proxyAuthRequest and read
   * or answered by the stream authenticate. A reply carries OK true plus RESPONSE_DATA on success,
   * and otherwise ERROR_CODE, ERROR_MESSAGE and optionally ERROR_TYPE, or MESSAGE alone when the
   * request itself could not be decoded.
   */
  public static final String OK = "ok";
  public static final String MESSAGE = "message";
  public static final String ERROR_CODE = "errorCode";
  public static final String ERROR_MESSAGE = "errorMessage";
  public static final String ERROR_TYPE = "errorType";
  public static final String RESPONSE_DATA = "responseData";
  public static final String ACTION = "action";
  public static final String PAYLOAD = "payload";
  public static final String CTX = "ctx";
  public static final String ZXLINK = "zxlink";
  public static final String MODULE = "module";
  public static final String VERSION = "version";

  private final PasswordAuthManager mPasswordAuthManager;
  private final AuthMethodManagerProvider mAuthMethodManagerProvider;
  private final NoAuthManager mNoAuthManager;
  private final JalretiaTokenFactory mJalretiaTokenFactory;
  private final AuthenticationLogAttemptListeners mAuditLogger;
  private final ZxLinkStreamProvider zxLinkStreamProvider;
  private final LoginRequest.Encoder loginRequestEncoder;
  private final LoginRequest.Decoder loginRequestDecoder;
  private final Clock mClock;
  private final AuthenticationResponse.Encoder authenticationResponseEncoder;
  private final AuthenticationResponse.Decoder authenticationResponseDecoder;
  private final AuthManagerResponse.Encoder authManagerResponseEncoder;
  private final AuthManagerResponse.Decoder authManagerResponseDecoder;
  private final SamlManager mSamlManager;

  /**
   * Serializes start and stop so that the check of mStarted and the registrations happen as one
   * step.
   */
  private final ReentrantLock mLock = new ReentrantLock();
  private final AnonymousAuthManager anonymousAuthManager;
  private final AuthorizationService authorizationService;
  private final ITokenRepository tokenRepository;
  private final AnonymousClusterService anonymousClusterService;
  /**
   * Volatile because authenticate reads it without taking mLock.
   */
  private volatile boolean mStarted = false;
  private final AnonymousAccessFactory anonymousAccessFactory;
  /**
   * Logs a failure at warn level without changing the Try it is attached to, so callers still
   * receive the original failure.
   */
  private static final ThrowingConsumer<Throwable, RuntimeException> LOG_WARN = err -> ZELog.auth.warn(
      ZEUtils.exceptionToString(err));

  /**
   * Only stores collaborators; no manager is registered with the provider until start runs.
   */
  @Inject
  public AuthenticationService(
      AuthMethodManagerProvider authMethodManagerProvider,
      PasswordAuthManager passwordAuthManager,
      NoAuthManager noAuthManager,
      SamlManager samlManager,
      JalretiaTokenFactory jalretiaTokenFactory,
      AuthenticationLogAttemptListeners auditLogger,
      ZxLinkStreamProvider zxLinkStreamProvider,
      LoginRequest.Encoder loginRequestEncoder,
      LoginRequest.Decoder loginRequestDecoder, Clock clock,
      AuthenticationResponse.Encoder authenticationResponseEncoder,
      AuthenticationResponse.Decoder authenticationResponseDecoder,
      AuthManagerResponse.Encoder authManagerResponseEncoder,
      AuthManagerResponse.Decoder authManagerResponseDecoder,
      AuthorizationService authorizationService,
      ITokenRepository tokenRepository,
      AnonymousAuthManager anonymousAuthManager,
      AnonymousClusterService anonymousClusterService,
      AnonymousAccessFactory anonymousAccessFactory
  ) {
    this.mAuthMethodManagerProvider = authMethodManagerProvider;
    this.mPasswordAuthManager = passwordAuthManager;
    this.mNoAuthManager = noAuthManager;
    this.mSamlManager = samlManager;
    this.mJalretiaTokenFactory = jalretiaTokenFactory;
    this.mAuditLogger = auditLogger;
    this.zxLinkStreamProvider = zxLinkStreamProvider;
    this.loginRequestEncoder = loginRequestEncoder;
    this.loginRequestDecoder = loginRequestDecoder;
    this.mClock = clock;
    this.authenticationResponseEncoder = authenticationResponseEncoder;
    this.authenticationResponseDecoder = authenticationResponseDecoder;
    this.authManagerResponseEncoder = authManagerResponseEncoder;
    this.authManagerResponseDecoder = authManagerResponseDecoder;
    this.authorizationService = authorizationService;
    this.tokenRepository = tokenRepository;
    this.anonymousAuthManager = anonymousAuthManager;
    this.anonymousClusterService = anonymousClusterService;
    this.anonymousAccessFactory = anonymousAccessFactory;
  }

  /**
   * Binds the password, SAML and anonymous methods to their real managers. The mStarted check
   * makes a second call a no-op.
   */
  @Override
  public void start() throws ServiceStartException {
    try (Guard ignored = new Guard(mLock)) {
      if (!mStarted) {
        mAuthMethodManagerProvider.register(AuthMethods.password(), mPasswordAuthManager);
        mAuthMethodManagerProvider.register(AuthMethods.saml(), mSamlManager);
        mAuthMethodManagerProvider.register(AuthMethods.anonymous(), anonymousAuthManager);

        mStarted = true;
      }
    }
  }

  /**
   * Rebinds every method, including twoFA, to the no-auth manager rather than removing it. A
   * second call while stopped does nothing.
   */
  @Override
  public void stop() {
    try (Guard ignored = new Guard(mLock)) {
      if (mStarted) {
        mAuthMethodManagerProvider.register(AuthMethods.password(), mNoAuthManager);
        mAuthMethodManagerProvider.register(AuthMethods.saml(), mNoAuthManager);
        mAuthMethodManagerProvider.register(AuthMethods.twoFA(), mNoAuthManager);
        mAuthMethodManagerProvider.register(AuthMethods.anonymous(), mNoAuthManager);
        mStarted = false;
      }
    }
  }

  /**
   * Turns any throwable into a ZxError. Failures that already are RemoteErrorException,
   * AuthenticationError, AuthorizationError or any other ZxError pass through unchanged. Known
   * platform and module exceptions are mapped to matching errors, and anything else becomes a
   * GenericError with an empty message. For example, a NoSuchServerException for server "mx2"
   * yields InvalidServerIdError("mx2").
   */
  @VisibleForTesting
  public ZxError exceptionToZxError(Throwable err) {
    // Expected user-side failures (bad credentials, unknown account, inactive account) are logged
    // at debug level so they do not flood the error log. Everything else is logged as an error.
    if (InvalidAuthenticationCredentialException.class.isAssignableFrom(err.getClass()) ||
        AccountNotFoundException.class.isAssignableFrom(err.getClass()) ||
        NoSuchAccountException.class.isAssignableFrom(err.getClass()) ||
        AccountNotActiveError.class.isAssignableFrom(err.getClass())) {
      ZELog.auth.debug(ZEUtils.exceptionToString(err));
    } else {
      ZELog.auth.err(ZEUtils.exceptionToString(err));
    }

    // Try.first keeps the first cast that succeeds, so the order of the candidates decides which
    // mapping applies.
    return Try.first(
        Try.cast(err, RemoteErrorException.class).map(it -> it),
        Try.cast(err, AuthenticationError.class).map(it -> it),
        Try.cast(err, AuthorizationError.class).map(it -> it)
        )
        //If one of the above works it returns the same exception, otherwise it returns the next if one of the below works
        .getOrElse(unusedError -> Try.first(
            //It should be the same as the above, if the object is instance of ZxError we are good.
            Try.cast(err, ZxError.class).map(it -> it),

            //Below we map the other known exceptions to the matching ZxError
            Try.cast(err, InvalidAuthenticationCredentialException.class).map(
                invalidCredential -> {
                  // Invalid passwords are also reported to the account log with the email before
                  // being mapped.
                  ZimbraLog.account.info(
                      "Error occurred during authentication: authentication failed for [%s]. Reason: invalid password.",
                      invalidCredential.getEmail()
                  );
                  return new InvalidAuthenticationCredentialError(invalidCredential.getEmail());
                }),
            Try.cast(err, NoSuchServerException.class)
                .map(noSuchServer -> new InvalidServerIdError(noSuchServer.getServerName())),
            Try.cast(err, NoSuchAccountException.class)
                .map(noSuchAccount -> new UserDoesNotExistError(noSuchAccount.getAccount())),
            Try.cast(err, AccountNotFoundException.class)
                .map(accountNotFound -> new UserDoesNotExistError(accountNotFound.getUser())),
            Try.cast(err, AccountNotCreatedException.class)
                .map(unused -> new ZxError(ErrorCodes.USER_NOT_CREATED)),
            Try.cast(err, AccountNotActiveError.class).map(i -> i),

            Try.cast(err, Throwable.class)
                .map(it -> new GenericError("")) //default case, generic error to be returned
        ).map(zxError -> zxError)
            //If the last one returns an error, we simply return an exception with the error's message
            .getOrElse(
                e -> new AuthenticationError(
                    e.getMessage())));
  }

  /**
   * Opens a stacked log context holding the user, service, protocol, origin and any device model,
   * device id and original IP. Every log line written during this login carries those values. The
   * finally block ends the context on every return path, including the not-started failure.
   */
  public Try<AuthenticationResponse> authenticate(Context ctx, LoginRequest request) {
    final CurrentLogContext.StackedLogContext currentLog = CurrentZeLogContext.current();
    currentLog.begin();
    currentLog.setOperationModuleName(ModuleName.AUTH.getModuleName());
    currentLog.setOperationName("authentication-service");
    currentLog.set("user", request.getAuthPayload().getUser());
    currentLog.set("service", ctx.service());
    currentLog.set("protocol", ctx.transportProtocol().toString());
    currentLog.set("origin", ctx.httpOrigin());
    ctx.deviceModel().ifPresent(currentLog::setDeviceModel);
    ctx.deviceId().ifPresent(currentLog::setDeviceId);
    ctx.originalAddress().ifPresent(currentLog::setOriginalIp);
    currentLog.freeze();
    try {
      // Captured before any work so that both the success and failure audit entries record when
      // the request arrived.
      final long requestTimestamp = mClock.now();

      // When the service is stopped, the request fails with SERVICE_NOT_RUNNING without consulting
      // any manager, but the attempt is still audit-logged as unsuccessful.
      if (mStarted) {
        // Wrapping the lookup in Try.of means a provider that throws becomes a failure, which then
        // reaches the failure audit log and mapError like any other error.
        return Try.of(() -> mAuthMethodManagerProvider.getAuthenticationManager(request))
            .flatMap(
                authManager -> {
                  final AuthMethods method = request.getAuthPayload().getAuthMethod();
                  final Try<AuthManagerResponse> tryAuthenticate = authManager.authenticate(
                      request.getAuthPayload(),
                      ctx,
                      request.needsToken()
                  );

                  return tryAuthenticate.flatMap(
                      authManagerResponse -> {

                        // A remote response is forwarded, and the forwarded result replaces the
                        // whole local branch. In that case no token is stored here, no success
                        // audit is written and no local authorization runs. A forwarded failure
                        // still reaches ifFailure below.
                        return authManagerResponse.asRemoteResponse()
                            .map(proxyAuthResponse -> proxyAuthRequest(
                                proxyAuthResponse,
                                request,
                                ctx
                            ))
                            .orElseGet(() -> {
                                  // Local path: the token information produced by the manager
                                  // drives storage, the audit entry and authorization.
                                  final TokenInformation tokenInformation = authManagerResponse.getTokenInformation();

                                  return Try.of(() -> {
                                    // Without a token request nothing is stored. The false value
                                    // is only a placeholder, because the following flatMap ignores
                                    // it.
                                    if(!request.needsToken()){
                                      return Try.success(false);
                                    }

                                    // Anonymous logins store their token through the cluster
                                    // service, tied to the anonymous access. All other logins go
                                    // to the token repository with the credential id (null when
                                    // the response has none) and the ip_address from the extra
                                    // information (an empty Optional when absent).
                                    return authManagerResponse.asAnonymousResponse()
                                        .map(
                                            anonymousResponse -> anonymousClusterService.addToken(
                                                tokenInformation,
                                                anonymousResponse.getAnonymousAccess())
                                        )
                                        .orElseGet(
                                            () -> tokenRepository.addToken(new Token(tokenInformation.tokenId(),
                                                tokenInformation.user(),
                                                authManagerResponse.getCredential().map(Credential::getId).orElse(null),
                                                tokenInformation.expirationTimestamp(),
                                                tokenInformation.isActive(),
                                                tokenInformation.zimbraTokenId(),
                                                Optional.ofNullable(
                                                    tokenInformation
                                                        .extraInformation()
                                                        .optString("ip_address", null))
                                            ))
                                        );

                                  })
                                      .flatMap(unused -> {
                                        // Success is logged before authorization runs. If
                                        // authorize then fails, the same request also gets an
                                        // unsuccessful entry from ifFailure below.
                                        mAuditLogger.logSuccessfulAuthentication(
                                            tokenInformation,
                                            ctx,
                                            requestTimestamp,
                                            method
                                        );
                                        // The second flag is true only when the method name is
                                        // exactly "saml". The last argument passes on whether the
                                        // caller asked for a token.
                                        return authorizationService
                                            .authorize(ctx,
                                                tokenInformation,
                                                false,
                                                "saml".equals(method.getName()),
                                                request.needsToken()
                                            )
                                            .map(data -> new AuthenticationResponse(
                                                authManagerResponse,
                                                data
                                            ));
                                      });
                                }
                            );
                      }
                  );
                }
            )
            .ifFailure(err ->
                mAuditLogger.logUnsuccessfulAuthentication(
                    ctx,
                    requestTimestamp,
                    null
                ))
            .mapError(this::exceptionToZxError);
      } else {
        // Same audit entry as a failed attempt, so a stopped service still leaves a trace of each
        // login it rejects.
        mAuditLogger.logUnsuccessfulAuthentication(ctx, requestTimestamp, null);
        return Try.failure(new ZxError(ErrorCodes.SERVICE_NOT_RUNNING));
      }
    } finally {
      // Balances begin at the start of the method.
      currentLog.end();
    }
  }

  /**
   * Opens a stream to the account's mail host and writes one header packet containing module
   * ZxAuth, action remoteAuthentication, the encoded login request, the serialized context and
   * version 2. It then reads a single reply packet. Every exception, including JSON access errors
   * on the reply, is returned as a failure rather than thrown.
   */
  private Try<AuthenticationResponse> proxyAuthRequest(
      AuthManagerResponse.ProxyAuthResponse proxyAuthResponse,
      LoginRequest request,
      Context ctx) {
    // Declared outside the try so that the finally block can close whatever stream was opened.
    ZELinkStream stream = null;
    try {
      stream = zxLinkStreamProvider
          .getStreamTo(proxyAuthResponse.getAccount().getMailHost());
      final JSONObject proxyRequest = new JSONObject();
      proxyRequest.put(ZXLINK, true);
      proxyRequest.put(MODULE, "ZxAuth");
      proxyRequest.put(ACTION, "remoteAuthentication");
      proxyRequest.put(PAYLOAD, loginRequestEncoder.encode(request).toJsonString());
      proxyRequest.put(CTX, ctx.toContainer().toJsonString());
      // Version 2 asks the responder for the full AuthenticationResponse rather than the bare
      // manager response (see createResponseForVersion).
      proxyRequest.put(VERSION, 2);

      stream.writeHeader(proxyRequest);
      stream.writeEndOfPacket();

      // A false result from readPacket is treated as a failed connection and is reported with the
      // target host name.
      if (stream.readPacket()) {
        final JSONObject response = stream.getJSON();

        final boolean isOK = response.getBoolean(OK);
        if (isOK) {
          final String responseData = response.getString(RESPONSE_DATA);
          // Decodes the full response first. If that fails, the bare AuthManagerResponse shape is
          // decoded instead and wrapped with an authorization result that needs no second factor,
          // so older responders that reply in the version 1 shape still work.
          return authenticationResponseDecoder
              .decode(responseData)
              .recover(unused -> authManagerResponseDecoder
                  .decode(responseData)
                  .map(authManagerResponse -> new AuthenticationResponse(
                      authManagerResponse,
                      AuthorizationResponse.noNeed2FA()))
              ).mapError(this::exceptionToZxError);
        } else {
          // A remote failure is rebuilt locally as a RemoteErrorException, and exceptionToZxError
          // later passes it through unchanged. A missing ERROR_TYPE defaults to AUTHENTICATION. An
          // unknown type name makes valueOf throw, and the catch below turns that into a failure.
          final ErrorCode errorCode = ErrorCodes.fromString(response.getString(ERROR_CODE));
          final String message = response.getString(ERROR_MESSAGE);
          final String type = response
              .optString(ERROR_TYPE, RemoteErrorException.Type.AUTHENTICATION.name());

          return Try.failure(
              new RemoteErrorException(errorCode,
                  message,
                  RemoteErrorException.Type.valueOf(type)));
        }
      } else {
        return Try.failure(
            new UnableToConnectToServerError(proxyAuthResponse.getAccount().getMailHost()));
      }
    } catch (Throwable e) {
      // Any failure ends up in the returned Try, where the caller's mapError converts it.
      return Try.failure(e);
    } finally {
      // Runs on every exit path, so the stream is closed even after an early return or exception.
      ZEUtils.closeQuietly(stream);
    }
  }

  /**
   * Decodes the token string, then replaces its active flag with the repository's answer for the
   * token id, so the stored state wins over whatever the encoded token says. A decode failure is
   * converted to a ZxError. The map to Try::success plus getOrElse only unwraps the result into a
   * new Try.
   */
  public Try<TokenInformation> decodeToken(final @Nonnull String tokenStr) {
    return mJalretiaTokenFactory.decode(tokenStr)
        .map(
            tokenInfo -> tokenInfo.withActive(tokenRepository.isTokenActiveById(tokenInfo.tokenId()))
        )
        .map(Try::success)
        .getOrElse(err -> Try.failure(exceptionToZxError(err)));
  }

  /**
   * Delegates directly to the token factory; failures are returned as they come.
   */
  public Try<String> encode(final TokenInformation tokenInformation) {
    return mJalretiaTokenFactory.encode(
        tokenInformation
    );
  }

  /**
   * Version 1 callers receive only the manager response. Any other version, such as 2, receives
   * the full authentication response.
   */
  private Container createResponseForVersion(int version, AuthenticationResponse data) {
    if (version == 1) {
      return authManagerResponseEncoder.encode(data.getAuthManagerResponse());
    } else {
      return authenticationResponseEncoder.encode(data);
    }
  }

  /**
   * Serves one forwarded login: it decodes the payload and context, runs the local authenticate,
   * writes exactly one reply packet and closes the stream. Exceptions thrown while building or
   * writing the reply are captured by Try.of and discarded, and the stream is still closed
   * afterwards.
   */
  public void authenticate(ZELinkStream stream, JSONObject request) {
    final JSONObject zxLinkResponse = new JSONObject();
    final String ctxStr = request.getString(CTX);
    final String payloadStr = request.getString(PAYLOAD);
    // Requests without a version field are answered in the version 1 shape.
    final int version = (Integer) request.getOrDefault(VERSION, 1);

    final Try<LoginRequest> loginRequestTry = loginRequestDecoder.decode(payloadStr);

    final Try<Context> contextTry = Try.of(
        () -> Context.fromContainer(ZEUtils.buildContainer(ctxStr))
    );

    Try.of(
        () -> {
          // The flow runs only when both the login request and the context decoded successfully.
          if (!loginRequestTry.isFailure() && !contextTry.isFailure()) {
            Try<AuthenticationResponse> authenticate = authenticate(
                contextTry.getOrThrow(),
                loginRequestTry.getOrThrow()
            );

            authenticate.ifPresent(data -> {
              zxLinkResponse.put(OK, true);
              zxLinkResponse.put(RESPONSE_DATA, createResponseForVersion(version, data));
            }).ifFailure(err -> {

              zxLinkResponse.put(OK, false);
              // ERROR_CODE and ERROR_TYPE are added only when the failure can be seen as a
              // ZxError, while ERROR_MESSAGE is always set. proxyAuthRequest on the calling side
              // reads these keys back.
              Optional<ZxError> zxError = AuthUtils.asZxError(err);
              zxError.ifPresent(error -> zxLinkResponse.put(ERROR_CODE, error.getCode().getCodeString()));

              zxLinkResponse.put(ERROR_MESSAGE, err.getMessage());
              zxError.map(AuthUtils::getErrorType).ifPresent(errorType -> zxLinkResponse.put(ERROR_TYPE, errorType));
            });

            stream.writeHeader(zxLinkResponse);
            stream.writeEndOfPacket();
          } else {
            // Decode failures are reported under MESSAGE instead of the ERROR_* keys. When both
            // decodes failed, the context error is the one sent.
            zxLinkResponse.put(OK, false);
            zxLinkResponse.put(
                MESSAGE,
                contextTry.isFailure() ? contextTry.getErrorOrThrow() : loginRequestTry.getErrorOrThrow()
            );

            stream.writeHeader(zxLinkResponse);
            stream.writeEndOfPacket();
          }

          // Returned only because Try.of needs a supplier with a value; the outcome is carried by
          // the written packet.
          return null;
        }
    );

    ZEUtils.closeQuietly(stream);
  }

  /**
   * Builds an access resource with a fresh random UUID as its id, the redirect URL, a hashed or
   * empty password, the owner's id, an expiration of 0 and the extra info as JSON. It then stores
   * the resource through the cluster service. Only after a successful store is an AnonymousAccess
   * created from the same id. A failure is logged at warn level and returned.
   */
  public Try<AnonymousAccess> createAnonymousAccess(@Nonnull Account owner,
      @Nonnull String redirectUrl,
      Optional<String> plainPassword,
      @Nonnull Container extraInfo) {

    long expiration = 0;
    AccessResource accessResource = new AccessResource(UUID
        .randomUUID()
        .toString(),
        redirectUrl,
        plainPassword.isPresent() ? Password.fromPlainPassword(plainPassword.get()) : Password.empty(),
        owner.getId(),
        expiration,
        extraInfo.toJsonString());

    return anonymousClusterService
        .addAccessResource(accessResource)
        .ifFailure(LOG_WARN)
        .map(unused -> anonymousAccessFactory.create(accessResource.getId(),
            owner.getId(),
            redirectUrl));
  }

  /**
   * Removes the stored access resource by its id. A failure is logged at warn level and still
   * returned to the caller.
   */
  public Try<Void> revokeAnonymousAccess(AnonymousAccess anonymousAccess) {
    return anonymousClusterService
        .removeAccessResource(anonymousAccess.getAccessResourceId())
        .ifFailure(LOG_WARN);
  }
}

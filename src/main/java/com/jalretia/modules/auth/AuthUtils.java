/*
 * Static helpers for the auth flow. They format timestamps into a Try, check a login against a
 * stored credential, map errors to HTTP statuses and error types, build a session cookie header,
 * and build log strings. isValid first calls matchPassword, which rehashes the plaintext through
 * getPasswordDigest and compares the result with the stored hash. Only after that does it call
 * isCredentialForService. Helper failures are turned into false results or a fallback status
 * rather than being thrown to the caller.
 */
package com.jalretia.modules.auth;

import com.jalretia.lib.Error.AccountNotActiveError;
import com.jalretia.lib.Error.AuthenticationError;
import com.jalretia.lib.Error.AuthorizationError;
import com.jalretia.lib.Error.InvalidAuthenticationCredentialError;
import com.jalretia.lib.Error.UserDoesNotExistError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.http.routing.netty.ApiRequest;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.Password;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationCredentialException;
import com.jalretia.modules.auth.exceptions.RemoteErrorException;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class AuthUtils {

  /**
   * The pattern gives the abbreviated weekday, day, abbreviated month, four-digit year, the
   * literal "at" and a 24-hour time. The name-based fields follow the JVM's default format locale.
   */
  private static final DateTimeFormatter df =
      DateTimeFormatter.ofPattern("EEE dd MMM yyyy 'at' HH:mm:ss");

  /**
   * Build a formatted timestamp.
   *
   * @param timeStamp the timestamp
   * @param zoneId    the time zone id
   *
   * @return the formatted timestamp
   */
  public static Try<String> formatTimestamp(final long timeStamp, final ZoneId zoneId) {

    // A null result from the conversion becomes an empty Optional, so this overload hands an empty
    // value to Try.fromOptional instead of throwing.
    return Try.fromOptional(
        Optional.ofNullable(
            ZEUtils.toZonedDateTimeUTC(timeStamp, zoneId)
        ).map(df::format)
    );
  }

  /**
   * Build a formatted timestamp.
   *
   * @param timeStamp the timestamp
   *
   * @return the formatted timestamp
   */
  public static Try<String> formatTimestamp(final long timeStamp) {
    // This uses the system default zone from ZEUtils.
    return formatTimestamp(timeStamp, ZEUtils.SYSTEM_DEFAULT_ZONE_ID);
  }

  /**
   * Build a formatted timestamp.
   *
   * @param timestamp the timestamp
   * @param formatter the format
   * @param zoneId    the time zone id to use
   *
   * @return the formatted timestamp
   */
  public static Try<String> formatTimestamp(
      final long timestamp, final DateTimeFormatter formatter, final ZoneId zoneId
  ) {
    // Unlike the first overload, a null conversion result throws NullPointerException here, before
    // any Try is built.
    return Try.fromOptional(
        Optional.of(
            Objects.requireNonNull(ZEUtils.toZonedDateTimeUTC(timestamp, zoneId)).format(formatter)
        )
    );
  }

  /**
   * Returns true only when the password hash matches and the credential covers the context's
   * service. A wrong password returns false with no log. A right password for the wrong service
   * logs the credential's services, comma-joined, next to the requested service.
   */
  public static boolean isValid(
      final Credential credential, final String user, final String password, final Context context
  ) {
    if (AuthUtils.matchPassword(credential, password, user)) {
      if (isCredentialForService(credential, context.service())) {
        return true;
      } else {
        ZELog.auth.warn(String.format(
            "Credential found with id '%s' but not compatible service: "
                + "credential services: %s, context service %s",
            credential.getId(),
            ZEUtils.toStream(credential.getServices())
                .map(Enum::toString)
                .collect(Collectors.joining(",")),
            context.service()
        ));
      }
    }

    return false;
  }

  /**
   * Each cast maps the error to a status only when the error is of that type. A
   * RemoteErrorException gives 403 for the AUTHORIZATION type and 401 otherwise. Any error
   * matching none of the listed types becomes 500.
   */
  public static HttpResponseStatus getErrorResponseStatus(final Throwable error) {
    return Try.first(
        Try.cast(error, AuthenticationError.class)
            .map(__ -> HttpResponseStatus.UNAUTHORIZED),
        Try.cast(error, UserDoesNotExistError.class)
            .map(__ -> HttpResponseStatus.UNAUTHORIZED),
        Try.cast(error, InvalidAuthenticationCredentialError.class)
            .map(__ -> HttpResponseStatus.UNAUTHORIZED),
        Try.cast(error, AccountNotActiveError.class)
            .map(__ -> HttpResponseStatus.UNAUTHORIZED),
        Try.cast(error, InvalidAuthenticationCredentialException.class)
            .map(__ -> HttpResponseStatus.UNAUTHORIZED),
        Try.cast(error, AuthorizationError.class)
            .map(__ -> HttpResponseStatus.FORBIDDEN),
        Try.cast(error, RemoteErrorException.class)
            .map(it -> {
              if (it.getType() == RemoteErrorException.Type.AUTHORIZATION) {
                return HttpResponseStatus.FORBIDDEN;
              } else {
                return HttpResponseStatus.UNAUTHORIZED;
              }
            })
    ).getOrElse(() -> HttpResponseStatus.INTERNAL_SERVER_ERROR);
  }

  private static boolean matchPassword(
      final Credential credential,
      final String password,
      final String user
  ) {
    // The plaintext is hashed again with the credential's own algorithm and compared with the
    // stored hash using equals. Any failure while hashing yields false.
    return Try.of(() -> getPasswordDigest(password, user, credential.getAlgorithm()))
        .map(passwordDigest -> credential.getHash().equals(passwordDigest))
        .orElse(false);
  }

  private static boolean isCredentialForService(
      final Credential credential,
      final String serviceStr
  ) {

    // An empty services list means the credential applies to every service. In that case the
    // short-circuit below skips parsing the service string.
    final boolean credentialsIsForAllServices = !credential.getServices().iterator().hasNext();

    // If the service string cannot be parsed, the error is logged and the result is false, so the
    // credential is rejected.
    return credentialsIsForAllServices
        || Try.of(() -> Credential.Service.fromString(serviceStr))
        .map(service ->
            StreamSupport.stream(credential.getServices().spliterator(), false)
                .anyMatch(it -> it.equals(service))
        )
        .getOrElse(err -> {
          ZELog.auth.err(ZEUtils.exceptionToString(err));
          return false;
        });
  }

  private static String getPasswordDigest(
      final String password, final String name, final Password.Algorithm algorithm
  )
  throws InvalidAuthenticationCredentialException {
    try {
      // The digest comes from a throwaway Credential built from the plaintext. A match is only
      // possible if this yields the same hash for the same password and algorithm.
      final Credential actualPasswordUsed = Credential.fromPlainTextPassword(password, algorithm);
      return actualPasswordUsed.getHash();
    } catch (Exception ex) {
      // Every hashing exception is replaced by one that carries only the user name, which
      // matchPassword then turns into false.
      throw new InvalidAuthenticationCredentialException(name);
    }
  }

  public static void logUnknownPath(ApiRequest apiRequest) {
    ZELog.auth.warn(String.format("Path unknown for %s", apiRequest.getRequest().uri()));
  }

  public static String printAuthInformation(Context ctx, LoginRequest request) {
    // The result is the context's toString followed by "key=value;" pairs. For user "u1",
    // createString appends "user=u1;".
    final StringBuilder builder = new StringBuilder(ctx.toString());

    createString(builder, "user", request.getAuthPayload().getUser());

    return builder.toString();
  }

  public static void createString(final StringBuilder builder, final String key, final String value) {
    builder.append(key).append("=").append(value).append(";");
  }

  public static HttpHeaders createHeaderCookie(String cookieName, String tokenStr) {
    // The cookie is HttpOnly, Secure and scoped to path "/". No max age is set here, and the LAX
    // encoder writes it as a single Set-Cookie header.
    final ServerCookieEncoder encoder = ServerCookieEncoder.LAX;
    final DefaultCookie tokenCookie = new DefaultCookie(cookieName, tokenStr);
    tokenCookie.setHttpOnly(true);
    tokenCookie.setSecure(true);
    tokenCookie.setPath("/");
    final DefaultHttpHeaders headers = new DefaultHttpHeaders();
    headers.add(HttpHeaderNames.SET_COOKIE, encoder.encode(tokenCookie));
    return headers;
  }

  public static Optional<ZxError> asZxError(Throwable err) {
    // The result is empty when the error is not a ZxError.
    return Try.cast(err, ZxError.class).toOptional();
  }

  public static RemoteErrorException.Type getErrorType(ZxError error) {
    // Only an AuthenticationError maps to AUTHENTICATION; every other ZxError is reported as
    // AUTHORIZATION.
    return Try.cast(error, AuthenticationError.class)
        .map(__ -> RemoteErrorException.Type.AUTHENTICATION)
        .getOrElse(__ -> RemoteErrorException.Type.AUTHORIZATION);
  }
}

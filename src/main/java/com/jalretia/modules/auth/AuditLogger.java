/*
 * Records authentication and authorization attempts as audit rows through IAuditRepository, and
 * writes successful logins to the auth log. Each listener method funnels into logRequest, which
 * unpacks the Context into separate fields and stores them with the success flag and timestamp.
 * For events that carry a token, the credential id is looked up from the token repository; a
 * failed lookup is logged and gives null rather than stopping the audit. Errors from writing the
 * audit row are caught and logged as warnings instead of reaching the caller.
 */
package com.jalretia.modules.auth;

import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.repository.IAuditRepository;
import com.jalretia.modules.auth.repository.ITokenRepository;

import java.sql.SQLException;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class AuditLogger implements LogAttemptListener
{
  private final IAuditRepository auditRepository;
  private final ITokenRepository tokenRepository;

  @Inject
  public AuditLogger(IAuditRepository auditRepository, ITokenRepository tokenRepository)
  {
    this.auditRepository = auditRepository;
    this.tokenRepository = tokenRepository;
  }

  @Override
  public void logSuccessfulAuthentication(
      @Nonnull TokenInformation token,
      Context context,
      long timestamp,
      AuthMethods method
  )
  {
    try
    {
      // The info line below is written only after the audit row is stored; an SQLException skips
      // it.
      logRequest(
          token.user(),
          token.tokenId(),
          getCredentialIdFromTokenIdOrNull(token.tokenId()),
          context,
          true,
          timestamp,
          method
      );
      ZELog.auth.info(
          String.format("Successful login request %s %s %s %s",
              token.user(),
              token.tokenId(),
              context.toString(),
              AuthUtils.formatTimestamp(timestamp).getOrThrow()
          )
      );
    }
    catch( SQLException e )
    {
      // Only SQLException is caught here, unlike the other listener methods, which catch any
      // Exception.
      ZELog.auth.warn("Unable to record successful authentication request\n" + ZEUtils.exceptionToString(e));
    }
  }
  private void logRequest(
      String userId,
      String tokenId,
      String credentialId,
      Context context,
      boolean successful,
      long timestamp,
      AuthMethods method
  ) throws SQLException
  {
    // Absent optional context fields are stored as null, and the transport protocol is stored by
    // its enum name.
    auditRepository.auditLog(
        tokenId,
        userId,
        credentialId,
        context.originalAddress().orElse(null),
        context.deviceId().orElse(null),
        context.userAgent().orElse(null),
        context.transportProtocol().name(),
        context.service(),
        context.httpOrigin(),
        context.toString(),
        successful,
        timestamp);
  }

  @Override
  public void logUnsuccessfulAuthentication(Context context, long timestamp, AuthMethods method){
    try
    {
      // A failed authentication has no token, so user, token and credential ids are all null.
      logRequest(null,null,null,context,false,timestamp,method);
    }
    catch( Exception e ){
      ZELog.auth.warn("Unable to record unsuccessful authentication request\n" + ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public void logSuccessfulAuthorization(
      @Nonnull TokenInformation token,
      Context context,
      long timestamp
  )
  {
    try
    {
      // Authorization events carry no auth method, so null is passed.
      logRequest(
          token.user(),
          token.tokenId(),
          getCredentialIdFromTokenIdOrNull(token.tokenId()),
          context,
          true,
          timestamp,
          null
      );
    }
    catch( Exception e )
    {
      ZELog.auth.warn("Unable to record successful authorization request "+ZEUtils.exceptionToString(e));
    }
  }

  @Override
  public void logUnsuccessfulAuthorization(
      @Nonnull TokenInformation token,
      Context context,
      long timestamp
  )
  {
    try
    {
      // Unlike a failed authentication, the token is known here, so user and token ids are
      // recorded with success false.
      logRequest(
          token.user(),
          token.tokenId(),
          getCredentialIdFromTokenIdOrNull(token.tokenId()),
          context,
          false,
          timestamp,
          null
      );
    }
    catch( Exception e )
    {
      ZELog.auth.warn("Unable to record unsuccessful authorization request "+ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Wrapping the lookup in Try turns a repository exception into a warning and null; a token that
   * is not found gives an empty Optional and also null.
   */
  private String getCredentialIdFromTokenIdOrNull(String tokenId)
  {
    Try<Optional<Token>> tokenById = Try.of(
        () -> tokenRepository.getTokenById(tokenId));
    if (tokenById.isSuccess())
    {
      return tokenById.getOrThrow().map(Token::getCredentialId).orElse(null);
    }
    else
    {
      ZELog.auth.warn(
          "Unable to retrieve credential id from token id"+tokenId+"\n"+ZEUtils.exceptionToString(
              tokenById.getErrorOrThrow())
      );
      return null;
    }
  }
}

/*
 * Builds, serialises and parses signed session tokens for account and anonymous logins. The create
 * methods turn a request context plus an account into a TokenInformation carrying the server id,
 * expiry and an extra-information container of device and domain details. encode packs that into
 * JWT claims signed for the account's domain. decode reverses it: it reads the domain id from the
 * unverified payload, then verifies against that domain before rebuilding the TokenInformation.
 * The domain_id placed in extra information by populateCommonExtraInfo is what ties encoding and
 * decoding to the same domain.
 */
package com.jalretia.modules.auth.entities.tokens.factories;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.provisioning.LastLogon;
import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.auth.entities.contexts.Context;
import com.jalretia.modules.auth.entities.tokens.JwtEncoderDecoder;
import com.jalretia.modules.auth.entities.tokens.JwtWrapper;
import com.jalretia.modules.auth.entities.tokens.TokenInformation;
import com.jalretia.modules.auth.repository.ZimbraAuthTokensRepository;
import com.jalretia.utils.DeepCopy;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchServerException;
import org.openzal.zal.lib.Clock;

public class JalretiaTokenFactory
{
  private static final boolean TOKEN_ACTIVE_INITIAL_VALUE = false;

  private final Provisioning                 provisioning;
  private final ZimbraAuthTokensRepository   zimbraAuthTokensRepository;
  private final Clock                        clock;
  private final LastLogon                    lastLogon;
  private final JwtEncoderDecoder            jwtEncoderDecoder;

  /**
   * One hour in milliseconds (3600000), added to the clock for anonymous token expiry.
   */
  private static final long ANONYMOUS_EXPIRATION_LIFESPAN = TimeUnit.HOURS.toMillis(1);

  @Inject
  public JalretiaTokenFactory(
      Provisioning provisioning,
      ZimbraAuthTokensRepository zimbraAuthTokensRepository,
      Clock clock,
      LastLogon lastLogon,
      JwtEncoderDecoder jwtEncoderDecoder
  )
  {
    this.provisioning = provisioning;
    this.zimbraAuthTokensRepository = zimbraAuthTokensRepository;
    this.clock = clock;
    this.lastLogon = lastLogon;
    this.jwtEncoderDecoder = jwtEncoderDecoder;
  }

  public Try<TokenInformation> createForAnonymous(
      Context ctx,
      String user,
      String accountOwnerId
  )
  {
    // Anything thrown while resolving the server, the owner account or the service name ends up in
    // the returned Try rather than escaping the call.
    return Try.of(
        () -> createTokenInformation(
            null,
            user,
            this.provisioning.getLocalServer().getId(),
            this.clock.now() + ANONYMOUS_EXPIRATION_LIFESPAN,
            null,
            Credential.Service.fromString(ctx.service()),
            populateCommonExtraInfo(
                this.provisioning.assertAccountById(accountOwnerId),
                new ContainerImpl(),
                ctx
            ),
            true
        )
    );
  }

  public Try<TokenInformation> create(
      Context ctx,
      Account account,
      boolean needsToken
  )
  {
    // A null server ends in the failure below with an empty-message NoSuchServerException; no auth
    // token is created and last logon is not touched in that case.
    final Optional<Server> serverOpt = Optional.ofNullable(provisioning.getServer(account));
    return Try.fromOptional(serverOpt.map(
        server ->
        {
          // When needsToken is false no Zimbra token is issued, so the token id, encoded token and
          // its expiry all stay empty.
          final Optional<AuthToken> authTokenForAccount = needsToken
              ? zimbraAuthTokensRepository.createAuthTokenForAccount(account).toOptional()
              : Optional.empty();

          final Container extraInfo = populateCommonExtraInfo(account, new ContainerImpl(), ctx);

          // Last logon is updated for every successful server lookup, whether or not a Zimbra
          // token was requested.
          lastLogon.update(account);

          return new TokenInformation(
              UUID.randomUUID().toString(),
              account.getId(),
              server.getId(),
              authTokenForAccount.map(AuthToken::getZimbraTokenId),
              authTokenForAccount
                  .map(AuthToken::expireTimestamp)
                  .orElseGet(() -> this.clock.now() + TimeUnit.MINUTES.toMillis(5)),
              authTokenForAccount.map(AuthToken::getEncoded),
              Credential.Service.fromString(ctx.service()),
              extraInfo,
              false
          );
        }
    )).orElse(Try.failure(new NoSuchServerException("")));
  }

  public Try<String> encode(TokenInformation tokenInformation)
  {
    // All claim values are strings, so extra information travels as a nested JSON string and the
    // anonymous flag as "true" or "false".
    Map<String, String> claims = new HashMap<>();
    claims.put("extra_information", tokenInformation.extraInformation().toJsonString());
    // The token claim is left out entirely when no Zimbra token is present.
    tokenInformation.getZimbraToken().ifPresent(it -> claims.put("token", it));
    // A null service throws NullPointerException here instead of producing a claim.
    claims.put("service", Objects.requireNonNull(tokenInformation.service()).name());
    claims.put("is_anonymous", String.valueOf(tokenInformation.isAnonymous()));
    return jwtEncoderDecoder.encode(
        provisioning.getDomainById(
            tokenInformation.extraInformation().getString("domain_id")
        ),
        new JwtEncoderDecoder.JwtParameter(
            tokenInformation.tokenId(),
            tokenInformation.serverId(),
            tokenInformation.user(),
            tokenInformation.expirationTimestamp(),
            claims
        )
    );
  }

  private TokenInformation createTokenInformation(
      final @Nullable String tokenId,
      final String user,
      final String serverId,
      final long tsExpiration,
      final @Nullable String zimbraToken,
      final Credential.Service service,
      final Container extraInfo,
      final boolean anonymous
  )
  {
    // A null tokenId is replaced by a fresh random UUID, which is the path anonymous creation
    // takes.
    return new TokenInformation(
        Optional.ofNullable(tokenId).orElse(UUID.randomUUID().toString()),
        user,
        serverId,
        Optional.empty(),
        tsExpiration,
        Optional.ofNullable(zimbraToken),
        service,
        extraInfo,
        true,
        anonymous
    );
  }

  private Container populateCommonExtraInfo(
      Account account,
      Container extraInfo,
      Context ctx
  )
  {
    // Working on a deep copy leaves the caller's container unchanged.
    final Container cloned = DeepCopy.cloneContainer(extraInfo);

    // Optional context values are written only when present, so their keys may be absent from the
    // result.
    ctx.deviceId().ifPresent(it -> cloned.putString("device_id", it));
    ctx.userAgent().ifPresent(it -> cloned.putString("user_agent", it));
    ctx.deviceModel().ifPresent(it -> cloned.putString("device_model", it));
    ctx.originalAddress().ifPresent(it -> cloned.putString("ip_address", it));
    cloned.putString("protocol", ctx.transportProtocol().toString());
    // Domain URL may be null when the account has no domain; see getDomainUrl.
    cloned.putString("domain_url", getDomainUrl(account));
    cloned.putString("domain_id", getDomain(account).getId());
    return cloned;
  }

  private String getDomainIdFromExtraInfo(Container container) throws JSONException
  {
    // The extra_information claim holds a JSON string, so it is parsed into a container before
    // domain_id can be read.
    return ZEUtils.buildContainer(container.getString("extra_information")).getString("domain_id");
  }

  public Try<TokenInformation> decode(String authTokenStr)
  {
    // The payload is first read without verification only to learn which domain to verify with;
    // the claims used afterwards come from the verified decode.
    return jwtEncoderDecoder
        .getUnverifiedPayload(authTokenStr)
        .map(this::getDomainIdFromExtraInfo)
        .flatMap(
            domainId -> jwtEncoderDecoder.decode(
                provisioning.getDomainById(domainId),
                authTokenStr
            )
        )
        .map(this::decodeTokenInformation);
  }

  private TokenInformation decodeTokenInformation(JwtWrapper jwtWrapper) throws JSONException
  {

    // The issuer claim holds the server id written at encode time; an unknown server throws
    // NoSuchServerException.
    final Optional<Server> serverOpt = Optional.ofNullable(provisioning.getServerById(
        jwtWrapper.getIssuer()));
    if (!serverOpt.isPresent())
    {
      throw new NoSuchServerException(jwtWrapper.getIssuer());
    }

    final String extraInfoStr = jwtWrapper.getClaimStringValue("extra_information");
    final String zimbraToken = jwtWrapper.getClaimStringValue("token");
    final String service = jwtWrapper.getClaimStringValue("service");
    // A missing is_anonymous claim counts as false, so such tokens go through the account check.
    final boolean isAnonymous = jwtWrapper.getClaimBooleanValue("is_anonymous", false);

    // Only non-anonymous tokens require the subject to be an existing account; anonymous subjects
    // are plain user strings and are not looked up.
    if (!isAnonymous)
    {
      final Optional<Account> accountOpt = Optional.ofNullable(provisioning.getAccountById(
          jwtWrapper.getSubject()));
      if (accountOpt.isPresent())
      {
        return createTokenInformation(
            jwtWrapper.getJwtId(),
            jwtWrapper.getSubject(),
            jwtWrapper.getIssuer(),
            TimeUnit.SECONDS.toMillis(jwtWrapper.getExpirationTime()),
            zimbraToken,
            Credential.Service.fromString(service),
            ZEUtils.buildContainer(extraInfoStr),
            false
        );
      }
      else
      {
        throw new NoSuchAccountException(jwtWrapper.getSubject());
      }
    }
    else
    {
      return createTokenInformation(
          jwtWrapper.getJwtId(),
          jwtWrapper.getSubject(),
          jwtWrapper.getIssuer(),
          TimeUnit.SECONDS.toMillis(jwtWrapper.getExpirationTime()),
          zimbraToken,
          Credential.Service.fromString(service),
          ZEUtils.buildContainer(extraInfoStr),
          true
      );
    }
  }

  private Domain getDomain(Account account)
  {
    return provisioning.getDomain(account);
  }

  private String getDomainUrl(Account account)
  {
    final Domain dom = getDomain(account);
    String domainName = null;
    if (dom != null)
    {
      // The public hostname is preferred and the domain name is the fallback when it is unset.
      domainName = dom.getPublicHostname();
      if (domainName == null)
      {
        domainName = dom.getName();
      }

      final String domainProtocol = dom.getAttr(ProvisioningImp.A_zimbraPublicServiceProtocol,
          "https");

      domainName = domainProtocol + "://" + domainName;
    }
    return domainName;
  }

}

/*
 * Handles the opening bind of a client LDAP connection, then hands the channel to a per-connection
 * handler. A bind DN naming a known account is authenticated through AuthenticationService, and
 * the upstream connection then binds with configured service credentials. Any other DN and
 * password are forwarded unchanged to the upstream bind. On success the handler replaces itself in
 * the Netty pipeline and sends a success bind response. A non-bind first message gets a protocol
 * error, and the channel is closed. Upstream host and config are resolved lazily and held in
 * atomic references.
 */
package com.jalretia.modules.mobile.ldap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.unboundid.ldap.protocol.BindResponseProtocolOp;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.StaticUtils;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.LDAPClientHelper;
import com.jalretia.lib.Try;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.entities.contexts.AddressBookContextExtractor;
import com.jalretia.modules.auth.entities.httprequest.v1.LoginRequest;
import com.jalretia.modules.auth.entities.httprequest.v1.PasswordPayload;
import com.jalretia.modules.auth.methods.entities.AuthenticationResponse;
import com.jalretia.modules.auth.services.AuthenticationService;
import com.jalretia.modules.mobile.services.LdapSocketHandlerFactory;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.commons.lang3.tuple.Pair;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.ldap.LDAPConnection;
import org.openzal.zal.ldap.LDAPURL;
import org.openzal.zal.ldap.LdapServerPool;
import org.openzal.zal.ldap.LdapServerType;
import org.openzal.zal.ldap.ZimbraLdapConfig;

/**
 * This handler is responsible to authenticate a {@link LDAPMessage} containing
 * a bind request. During the authentication phase a {@link org.openzal.zal.ldap.LDAPConnection}
 * is established between the Proxy and the actual LDAP server.
 * <p>
 * It can't work without a {@link AuthenticationService} implementation that defines the
 * authentication strategies.
 */
@ChannelHandler.Sharable
public class LdapSocketAuthenticationHandler extends SimpleChannelInboundHandler<LDAPMessage>
{
  /**
   * The search cache holds at most this many entries, each expiring this many minutes after it is
   * written.
   */
  private static final long                           MAX_CACHE_SIZE    = 2000L;
  private static final long                           CACHE_DURATION    = 3L;
  private final        Provisioning                   provisioning;
  private final        LdapSocketHandlerFactory       ldapSocketHandlerFactory;
  private final        LDAPClientHelper               ldapClientHelper;
  private final        AuthenticationService          authenticationService;
  private final        ConfigAccessor                 configAccessor;
  /**
   * Filled lazily on first use and kept for the handler's lifetime. Because one instance serves
   * all channels, these references and the search cache are common to every connection.
   */
  private final        AtomicReference<List<LDAPURL>> ldapHosts;
  private final        AtomicReference<ZimbraLdapConfig> ldapConfig;
  /**
   * The same cache instance is passed to every per-connection handler created after a successful
   * bind.
   */
  private final Cache<Pair<String,String>, List<LDAPMessage>>  searchCache;

  @Inject
  public LdapSocketAuthenticationHandler(
      final Provisioning provisioning,
      final LdapSocketHandlerFactory ldapSocketHandlerFactory,
      final LDAPClientHelper ldapClientHelper,
      final AuthenticationService authenticationService,
      final ConfigAccessor configAccessor)
  {
    this.provisioning = provisioning;
    this.ldapSocketHandlerFactory = ldapSocketHandlerFactory;
    this.ldapClientHelper = ldapClientHelper;
    this.authenticationService = authenticationService;
    this.configAccessor = configAccessor;
    ldapHosts = new AtomicReference<>();
    ldapConfig = new AtomicReference<>();
    searchCache = CacheBuilder.newBuilder()
                              .expireAfterWrite( Duration.ofMinutes(CACHE_DURATION) )
                              .maximumSize( MAX_CACHE_SIZE )
                              .build();
  }

  private List<LDAPURL> getLdapHosts()
  {
    // Concurrent first calls may each build a pool. compareAndSet keeps only the first stored
    // list, so every caller gets the same one.
    if (ldapHosts.get() == null) {
      final LdapServerPool ldapServerPool = new LdapServerPool(getZimbraLdapConfig());
      ldapHosts.compareAndSet(null, ldapServerPool.getUrls());
    }
    return ldapHosts.get();
  }

  private ZimbraLdapConfig getZimbraLdapConfig()
  {
    // Same pattern as getLdapHosts. A config built by a losing concurrent call is discarded.
    if (ldapConfig.get() == null) {
      final ZimbraLdapConfig zLdapConfig = new ZimbraLdapConfig(LdapServerType.MASTER);
      ldapConfig.compareAndSet(null, zLdapConfig);
    }
    return ldapConfig.get();
  }

  private LoginRequest buildLoginRequest(final Account account, final String password)
  {
    // Uses the account's own name, not the raw bind DN the client sent.
    return new LoginRequest(PasswordPayload.of(account.getName(), password), false);
  }

  @Override
  protected void channelRead0(final ChannelHandlerContext ctx, final LDAPMessage ldapMessage) throws Exception
  {
    if (ldapMessage.getProtocolOpType() == LDAPMessage.PROTOCOL_OP_TYPE_BIND_REQUEST) {
      // Always connects to the first URL of the pool.
      final LDAPURL ldapHost = getLdapHosts().iterator().next();
      final ZimbraLdapConfig zimbraLdapConfig = getZimbraLdapConfig();
      final String authRequest = ldapMessage.getBindRequestProtocolOp().getBindDN();
      // The bind DN is first treated as an account name. A match selects the authenticated path
      // below.
      final Account account = provisioning.getAccountByName(authRequest);

      final String bindDn;
      final String password;

      if (account != null) {
        final Try<AuthenticationResponse> jalretiaAuthentication =
            authenticationService.authenticate(
                new AddressBookContextExtractor(ctx).extract(),
                buildLoginRequest(
                    account,
                    ldapMessage.getBindRequestProtocolOp().getSimplePassword().stringValue()
                )
            );
        // A failed authentication is thrown, so exceptionCaught logs it and closes the channel
        // without sending a bind response.
        if (!jalretiaAuthentication.isSuccess()) {
          throw new Exception(jalretiaAuthentication.getErrorOrThrow());
        }
        // After successful authentication, the upstream bind uses the configured service
        // credentials, not the user's password.
        bindDn = configAccessor.getLdapUserDn();
        password = configAccessor.getLdapPassword();
      } else {
        // Without a matching account, the client's own DN and password go directly to the upstream
        // bind, and that bind decides whether the client gets in.
        bindDn = authRequest;
        password = ldapMessage.getBindRequestProtocolOp().getSimplePassword().stringValue();
      }

      final LDAPConnection ldapConnection = ldapClientHelper.connect(
          ldapHost.getHost(), ldapHost.getPort(),
          bindDn,
          password,
          zimbraLdapConfig.getConnType(),
          zimbraLdapConfig.sslAllowUntrustedCerts());

      // Requires a handler named authentication-handler in the pipeline. Swapping before replying
      // means requests the client sends after reading the success reply reach the new handler. The
      // new handler gets the connection, the account (null on the pass-through path) and the
      // shared cache.
      ctx.pipeline().replace(
          "authentication-handler",
          "ldap-handler",
          ldapSocketHandlerFactory.create(ldapConnection, account, searchCache));

      ctx.writeAndFlush(
          new LDAPMessage(
              ldapMessage.getMessageID(),
              new BindResponseProtocolOp(ResultCode.SUCCESS_INT_VALUE, null, null, null, null),
              StaticUtils.NO_CONTROLS)
      );
    } else {
      // Any first message other than a bind is answered with a protocol error. The channel closes
      // only after that write completes, so the reply is not lost.
      ctx.writeAndFlush(
          new LDAPMessage(
              ldapMessage.getMessageID(),
              new BindResponseProtocolOp(ResultCode.PROTOCOL_ERROR_INT_VALUE, null, null, null, null),
              StaticUtils.NO_CONTROLS)
      ).addListener(new GenericFutureListener<Future<? super Void>>()
      {
        @Override
        public void operationComplete(final Future<? super Void> future) throws Exception
        {
          ctx.close();
        }
      });
    }
  }

  @Override
  public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception
  {
    // This is also reached by authentication and upstream connection failures thrown from
    // channelRead0.
    ZELog.mobile.warn(Utils.exceptionToString(cause));
    ctx.close();
  }
}

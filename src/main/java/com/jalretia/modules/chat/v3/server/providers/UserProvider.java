package com.jalretia.modules.chat.v3.server.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.DelegatedOrResourcesNotAllowedToChatError;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.openzal.zal.Account;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ChangePasswordAccountException;
import org.openzal.zal.exceptions.MaintenanceModeAccountException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

import com.zimbra.cs.account.AuthTokenException;

/**
 * Finds out who sends a team request. Accounts log in with their password or with the mail
 * server's own ZM_AUTH_TOKEN cookie; guests of an instant meeting log in anonymously with a name.
 * Password and anonymous logins get a team cookie signed with the cluster's shared secret, so any
 * server of the cluster can check it.
 */
@Singleton
public class UserProvider
{
  public static final  String ZM_AUTH_TOKEN_COOKIE = "ZM_AUTH_TOKEN";
  public static final  String TEAM_AUTH_TOKEN_COOKIE = "ZX_TEAM_AUTH_TOKEN";
  private static final long   sCookieLifetime = 12L * 60L * 60L * 1000L;
  private static final String sAnonymousDomainId = "";

  /**
   * Someone a team request can come from: an account, or a guest known only on the server that
   * logged it in.
   */
  public static class User
  {
    private final String  mId;
    private final String  mName;
    private final String  mDisplayName;
    private final String  mDomainId;
    private final boolean mAnonymous;
    private final String  mServerName;

    public User(String id, String name, String displayName, String domainId, boolean anonymous, String serverName)
    {
      mId = id;
      mName = name;
      mDisplayName = displayName;
      mDomainId = domainId;
      mAnonymous = anonymous;
      mServerName = serverName;
    }

    public String getId()
    {
      return mId;
    }

    public String getName()
    {
      return mName;
    }

    public String getDisplayName()
    {
      return mDisplayName;
    }

    public String getDomainId()
    {
      return mDomainId;
    }

    public boolean isAnonymous()
    {
      return mAnonymous;
    }

    /**
     * The server that holds the user's data: the mail host of an account, the server a guest
     * logged in on.
     */
    public String getServerName()
    {
      return mServerName;
    }
  }

  /**
   * A user whose credentials were checked, with the server that holds its data and the cookie that
   * proves the login.
   */
  public static class AuthenticatedUser extends User
  {
    private final String mCookie;
    private final long   mCookieExpire;

    public AuthenticatedUser(User user, String serverName, String cookie, long cookieExpire)
    {
      super(user.getId(), user.getName(), user.getDisplayName(), user.getDomainId(), user.isAnonymous(), serverName);
      mCookie = cookie;
      mCookieExpire = cookieExpire;
    }

    /**
     * The cookie as name=value.
     */
    public String getCookie()
    {
      return mCookie;
    }

    public long getCookieExpire()
    {
      return mCookieExpire;
    }
  }

  private final Provisioning         mProvisioning;
  private final AuthProvider         mAuthProvider;
  private final ConfigAccessor       mConfigAccessor;
  private final AccountConfig        mAccountConfig;
  private final ClusterResolver      mClusterResolver;
  private final Clock                mClock;
  private final Map<String, User>    mAnonymousUsers;

  @Inject
  public UserProvider(
    Provisioning provisioning,
    AuthProvider authProvider,
    ConfigAccessor configAccessor,
    AccountConfig accountConfig,
    ClusterResolver clusterResolver,
    Clock clock
  )
  {
    mProvisioning = provisioning;
    mAuthProvider = authProvider;
    mConfigAccessor = configAccessor;
    mAccountConfig = accountConfig;
    mClusterResolver = clusterResolver;
    mClock = clock;
    mAnonymousUsers = new ConcurrentHashMap<>();
  }

  /**
   * Checks the "email" and "password" of a login request against the account's password. Empty
   * when the account does not exist or the password is wrong.
   */
  public Optional<AuthenticatedUser> authenticateZimbraWithPassword(Container request)
    throws DelegatedOrResourcesNotAllowedToChatError
  {
    final Account account = mProvisioning.getAccountByName(request.getString("email"));
    if( account == null )
    {
      return Optional.empty();
    }
    try
    {
      mProvisioning.authAccountSkippingCustom(account, request.getString("password"), new HashMap<String, Object>(), "zx");
    }
    catch( ChangePasswordAccountException | MaintenanceModeAccountException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      return Optional.empty();
    }
    assertMayChat(account);
    final User user = toUser(account);
    final long expire = mClock.now() + sCookieLifetime;
    return Optional.of(new AuthenticatedUser(
      user,
      account.getMailHost(),
      TEAM_AUTH_TOKEN_COOKIE + "=" + signToken(user.getId(), expire),
      expire
    ));
  }

  /**
   * Reads the mail server's ZM_AUTH_TOKEN cookie. Empty when the request carries none; an invalid
   * or expired token, or one for an account that no longer exists, is an InvalidCredentialsError.
   */
  public Optional<AuthenticatedUser> authenticateZimbraWithCookie(HttpRequest httpRequest)
    throws InvalidCredentialsError, DelegatedOrResourcesNotAllowedToChatError
  {
    final Optional<String> token = getCookie(httpRequest, ZM_AUTH_TOKEN_COOKIE);
    if( !token.hasValue() )
    {
      return Optional.empty();
    }
    final AuthToken authToken;
    try
    {
      authToken = mAuthProvider.decodeAuthToken(token.get());
    }
    catch( AuthToken.TokenExpired | AuthTokenException e )
    {
      throw new InvalidCredentialsError();
    }
    final Account account = mProvisioning.getAccountById(authToken.getAccountId());
    if( account == null )
    {
      throw new InvalidCredentialsError();
    }
    assertMayChat(account);
    return Optional.of(new AuthenticatedUser(
      toUser(account),
      account.getMailHost(),
      ZM_AUTH_TOKEN_COOKIE + "=" + token.get(),
      mClock.now() + sCookieLifetime
    ));
  }

  /**
   * Logs in a guest under the "name" of the request, and its "email" when given. A name on the
   * blacklist gets a 400 answer right here, and the result is then empty.
   */
  public Optional<AuthenticatedUser> authenticateAnonymous(
    ChannelHandlerContext channelHandlerContext,
    FullHttpRequest httpRequest,
    Container request,
    int apiVersion
  )
  {
    final String name = request.optString("name", "").trim();
    final String email = request.optString("email", "").trim();
    if( Arrays.asList(Team.Config.sAnonymousUsersNamesBlacklist).contains(name) ||
        Arrays.asList(Team.Config.sAnonymousUsersEmailsBlacklist).contains(email) && request.has("email") )
    {
      final Container error = new ContainerImpl();
      error.putString("error", "bad_request");
      error.putString("__debug_info", "Invalid name or email for anonymous access");
      HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 400,
        Unpooled.wrappedBuffer(error.toJsonString().getBytes(StandardCharsets.UTF_8)))
        .setContentType("application/json").syncSend();
      return Optional.empty();
    }

    final String id = UUID.randomUUID().toString();
    final String localServer = mProvisioning.getLocalServer().getName();
    final User user = new User(id, email.isEmpty() ? name : email, name, sAnonymousDomainId, true, localServer);
    mAnonymousUsers.put(id, user);
    mClusterResolver.addAnonymous(id, localServer);

    final long expire = mClock.now() + sCookieLifetime;
    return Optional.of(new AuthenticatedUser(
      user,
      localServer,
      TEAM_AUTH_TOKEN_COOKIE + "=" + signToken(id, expire),
      expire
    ));
  }

  /**
   * Accepts the team cookie first, then the mail server's cookie. A request without a valid one is
   * an InvalidCredentialsError.
   */
  public AuthenticatedUser authenticateWithCookie(HttpRequest httpRequest)
    throws InvalidCredentialsError
  {
    final Optional<String> teamToken = getCookie(httpRequest, TEAM_AUTH_TOKEN_COOKIE);
    if( teamToken.hasValue() )
    {
      try
      {
        final String[] payload = checkToken(teamToken.get());
        final String id = payload[0];
        final long expire = Long.parseLong(payload[1]);
        final Account account = mProvisioning.getAccountById(id);
        final String cookie = TEAM_AUTH_TOKEN_COOKIE + "=" + teamToken.get();
        if( account != null )
        {
          return new AuthenticatedUser(toUser(account), account.getMailHost(), cookie, expire);
        }
        final Optional<String> anonymousServer = mClusterResolver.resolveAnonymous(id);
        final User anonymous = mAnonymousUsers.get(id);
        if( anonymousServer.hasValue() )
        {
          return new AuthenticatedUser(
            anonymous != null ? anonymous : new User(id, id, id, sAnonymousDomainId, true, anonymousServer.get()),
            anonymousServer.get(),
            cookie,
            expire
          );
        }
        throw new InvalidCredentialsError();
      }
      catch( InvalidCredentialsError e )
      {
        // the mail server's cookie is tried next
      }
    }

    final Optional<AuthenticatedUser> zimbraUser;
    try
    {
      zimbraUser = authenticateZimbraWithCookie(httpRequest);
    }
    catch( DelegatedOrResourcesNotAllowedToChatError e )
    {
      throw new InvalidCredentialsError();
    }
    if( !zimbraUser.hasValue() )
    {
      throw new InvalidCredentialsError();
    }
    return zimbraUser.get();
  }

  /**
   * An account by id, or a guest logged in on this server. Throws NoSuchAccountException for
   * anybody else.
   */
  public User getUserById(String id)
  {
    final Account account = mProvisioning.getAccountById(id);
    if( account != null )
    {
      return toUser(account);
    }
    return getAnonymous(id);
  }

  public User getAnonymous(String id)
  {
    final User anonymous = mAnonymousUsers.get(id);
    if( anonymous == null )
    {
      throw new NoSuchAccountException(id);
    }
    return anonymous;
  }

  public Map<String, User> getAllAnonymous()
  {
    return mAnonymousUsers;
  }

  public void removeAnonymous(String id)
  {
    mAnonymousUsers.remove(id);
    mClusterResolver.removeAnonymous(id);
  }

  private User toUser(Account account)
  {
    return new User(
      account.getId(),
      account.getName(),
      account.getDisplayName(),
      account.getDomainId(),
      false,
      account.getMailHost()
    );
  }

  private static Optional<String> getCookie(HttpRequest httpRequest, String name)
  {
    final List<String> headers = httpRequest.headers().getAll(HttpHeaderNames.COOKIE);
    for( String header : headers )
    {
      for( Cookie cookie : ServerCookieDecoder.LAX.decode(header) )
      {
        if( name.equals(cookie.name()) )
        {
          return Optional.of(cookie.value());
        }
      }
    }
    return Optional.empty();
  }

  /**
   * "payload.signature", both base64url: the payload is "id:expire", the signature its HMAC-SHA256
   * under the cluster's shared secret.
   */
  private String signToken(String id, long expire)
  {
    final byte[] payload = (id + ":" + expire).getBytes(StandardCharsets.UTF_8);
    final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return encoder.encodeToString(payload) + "." + encoder.encodeToString(hmac(payload));
  }

  /**
   * Returns the id and the expire time of a valid, unexpired token.
   */
  /**
   * Resources and system accounts may not chat.
   */
  private void assertMayChat(Account account) throws DelegatedOrResourcesNotAllowedToChatError
  {
    if( !mAccountConfig.isGenericChatEnabled(account) )
    {
      throw new DelegatedOrResourcesNotAllowedToChatError();
    }
  }

  private String[] checkToken(String token) throws InvalidCredentialsError
  {
    final int separator = token.indexOf('.');
    if( separator < 0 )
    {
      throw new InvalidCredentialsError();
    }
    final byte[] payload;
    final byte[] signature;
    try
    {
      payload = Base64.getUrlDecoder().decode(token.substring(0, separator));
      signature = Base64.getUrlDecoder().decode(token.substring(separator + 1));
    }
    catch( IllegalArgumentException e )
    {
      throw new InvalidCredentialsError();
    }
    if( !MessageDigest.isEqual(hmac(payload), signature) )
    {
      throw new InvalidCredentialsError();
    }
    final String[] parts = new String(payload, StandardCharsets.UTF_8).split(":", 2);
    if( parts.length != 2 || Long.parseLong(parts[1]) < mClock.now() )
    {
      throw new InvalidCredentialsError();
    }
    return parts;
  }

  private byte[] hmac(byte[] payload)
  {
    try
    {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(mConfigAccessor.getLdapPassword().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(payload);
    }
    catch( NoSuchAlgorithmException | InvalidKeyException e )
    {
      throw new RuntimeException(e);
    }
  }
}

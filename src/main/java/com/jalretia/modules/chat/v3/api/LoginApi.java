/*
 * Handles a chat login request. It first agrees on an API version from the client's range and the
 * cluster's best range, then checks the license. It then authenticates by password, by session
 * cookie or by anonymous access, and answers with JSON on the channel. An account homed on another
 * mailbox server is not authenticated here: the HTTP request is handed to a proxy for that server
 * and execute returns. On success execute may register a push token, then fills the answer through
 * the add* helpers before sending a 200. The caught failures map to their own status codes, mostly
 * with an error string.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.DelegatedOrResourcesNotAllowedToChatError;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.server.ChatClusterStatus;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.drive.services.DriveModuleSwitches;
import com.jalretia.utils.PackageVendor;
import com.zimbra.cs.account.AuthTokenException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.AuthProvider;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Cos;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.ChangePasswordAccountException;
import org.openzal.zal.exceptions.MaintenanceModeAccountException;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * All fields are final and set once in the constructor; per-request data lives only in execute's
 * locals and in the answer container passed down to the helpers.
 */
public class LoginApi {

  private final AccountConfig mAccountConfig;
  private final CosConfig mCosConfig;
  private final GlobalConfig mGlobalConfig;
  private final ChatClusterStatus mChatClusterStatus;
  private final Provisioning mProvisioning;
  private final RequestRouter mRequestRouter;
  private final PackageVendor mPackageVendor;
  private final UserProvider mUserProvider;
  private final LicenseManager mLicenseManager;
  private final ServiceSwitch mDriveModuleSwitch;
  private final AuthProvider mAuthProvider;
  private final TeamTransparentProxyFactory mTeamTransparentProxyFactory;
  private final VideoServerPoolService mVideoServerPoolService;
  private final UserStatements mUserStatements;
  private final DbHelper mDbHelper;

  /**
   * The three config views and the drive module switch are fetched from their providers once here,
   * not per request; the DbHelper wraps the chat database handler and is used only by
   * clearOldFirebaseToken.
   */
  @Inject
  public LoginApi(
    ConfigProvider configProvider,
    ChatClusterStatus chatClusterStatus,
    Provisioning provisioning,
    RequestRouter requestRouter,
    PackageVendor packageVendor,
    UserProvider userProvider,
    LicenseManager licenseManager,
    DriveModuleSwitches driveModuleSwitches,
    AuthProvider authProvider,
    TeamTransparentProxyFactory teamTransparentProxyFactory,
    VideoServerPoolService videoServerPoolService,
    UserStatements userStatements,
    ChatDbHandler chatDbHandler
  ) {
    mAccountConfig = configProvider.getAccountConfig();
    mCosConfig = configProvider.getCosConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
    mChatClusterStatus = chatClusterStatus;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mPackageVendor = packageVendor;
    mUserProvider = userProvider;
    mLicenseManager = licenseManager;
    mDriveModuleSwitch = driveModuleSwitches.getModuleSwitch();
    mAuthProvider = authProvider;
    mTeamTransparentProxyFactory = teamTransparentProxyFactory;
    mVideoServerPoolService = videoServerPoolService;
    mUserStatements = userStatements;
    mDbHelper = new DbHelper(chatDbHandler);
  }

  /**
   * Checked marker thrown inside execute when the license is invalid; it shares a catch with
   * DelegatedOrResourcesNotAllowedToChatError, so both give a 403 with error "not_enabled".
   */
  private static class NotLicensed extends Exception {

  }

  /**
   * The request container must carry min_api_version and auth_method, plus email for password
   * login; declared exceptions such as TimeoutError or SQLException from the helpers leave this
   * method without any response having been sent here.
   */
  public void execute(
    FullHttpRequest httpRequest,
    final ChannelHandlerContext channelHandlerContext,
    final Container request
  )
    throws
    ServiceUnavailableException,
    TimeoutError,
    SQLException,
    ContainerDecoderException {

    final Container answer = new ContainerImpl();

    final int clientMin = request.getInt("min_api_version");
    // max_suite_api_version takes precedence when present, so a client sending max_api_version 10
    // and max_suite_api_version 18 negotiates with an upper bound of 18.
    final int clientMax = request.has("max_suite_api_version") ?
      request.getInt("max_suite_api_version") :
      request.getInt("max_api_version");

    final int serverMin = mChatClusterStatus.bestRange().getFirst();
    final int serverMax = mChatClusterStatus.bestRange().getSecond();

    // Picks the highest version inside both ranges; an empty result means the ranges do not
    // overlap and the else branch reports why.
    final Optional<Integer> chosenVersion = computeSelectedApiVersion(clientMin, clientMax, serverMin, serverMax);

    if(chosenVersion.hasValue()){
      // Stored as a long but read back later with getInt when building routed requests and URLs.
      answer.putLong("selected_api_version", chosenVersion.get());

      try{
        // The license is checked before any credential, so an unlicensed server answers
        // not_enabled even for wrong credentials.
        if(!mLicenseManager.getLicense().isValid()){
          throw new NotLicensed();
        }

        Optional<UserProvider.AuthenticatedUser> authenticatedUserOptional = Optional.empty();
        final String authMethod = request.getString("auth_method");
        switch (authMethod){
          case "password":
            // An unknown email ends in the same invalid_credentials answer as a wrong password, so
            // the response does not reveal whether the account exists.
            final Account account = mProvisioning.getAccountByName(request.getString("email"));
            if(account != null){
              if(isUserOnThisMailbox(account)){
                authenticatedUserOptional = mUserProvider.authenticateZimbraWithPassword(request);
              } else {
                // The return skips all response building below, because the forwarded request's
                // reply comes back through the proxy.
                getResponseFromRightServer(account, channelHandlerContext, httpRequest);
                return;
              }
            } else {
              throw new InvalidCredentialsError();
            }
            break;
          case "zimbra_token":
            // Every Cookie header is decoded leniently and merged into one set, then the first
            // cookie named ZM_AUTH_TOKEN is taken.
            final List<String> cookiesStrings = httpRequest.headers().getAll(HttpHeaderNames.COOKIE);
            if(cookiesStrings == null){
              throw new InvalidCredentialsError();
            }
            final Set<Cookie> cookies = new HashSet<>(1);
            cookiesStrings.forEach(
              item -> cookies.addAll(ServerCookieDecoder.LAX.decode(item))
            );
            final java.util.Optional<Cookie> zmAuthToken =
              cookies.stream().filter(item -> "ZM_AUTH_TOKEN".equals(item.name())).findFirst();
            // Without that cookie the switch breaks with an empty result, which the check after
            // the switch turns into invalid_credentials.
            if(zmAuthToken.isPresent()){
              final AuthToken authToken;
              try {
                authToken = mAuthProvider.decodeAuthToken(zmAuthToken.get().value());
              } catch (AuthToken.TokenExpired | AuthTokenException tokenExpired) {
                // An expired or undecodable token is treated like a wrong password rather than as
                // a server error.
                throw new InvalidCredentialsError();
              }
              final Account tokenAccount = mProvisioning.getAccountById(authToken.getAccountId());
              if(tokenAccount == null){
                throw new InvalidCredentialsError();
              }
              if(isUserOnThisMailbox(tokenAccount)){
                // Maintenance is checked explicitly on this path and answered with 503 at once; a
                // MaintenanceModeAccountException raised elsewhere in the try reaches the same
                // error code through the catch below, with a generic debug message.
                if(AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(tokenAccount.getAccountStatusAsString())){
                  final Container errorResponse = new ContainerImpl();
                  errorResponse.putString("error", "account_in_maintenance_mode");
                  errorResponse.putString("__debug_info", "Account "+tokenAccount.getName()+" in maintenance mode");
                  HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 503,
                    Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
                    .setContentType("application/json").syncSend();
                  return;
                } else {
                  // Authentication uses the whole HTTP request, not the token decoded above, which
                  // served only to find the account and its server.
                  authenticatedUserOptional = mUserProvider.authenticateZimbraWithCookie(httpRequest);
                }
              } else {
                getResponseFromRightServer(tokenAccount, channelHandlerContext, httpRequest);
                return;
              }
            }
            break;
          case "anonymous_access":
            authenticatedUserOptional = mUserProvider.authenticateAnonymous(channelHandlerContext, httpRequest, request, chosenVersion.get());
            // Unlike the other methods, an empty anonymous result returns without sending anything
            // from this method instead of becoming invalid_credentials.
            if (!authenticatedUserOptional.hasValue()){
              return;
            }
            break;
          default:
            // Unknown methods get a 501 that carries the server's current version range so the
            // client can adapt.
            final Container errorResponse = new ContainerImpl();
            errorResponse.putString("error", "unsupported_auth_method");
            errorResponse.putLong("max_api_version", mChatClusterStatus.bestRange().getSecond());
            errorResponse.putLong("min_api_version", mChatClusterStatus.bestRange().getFirst());
            HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 501,
              Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
              .setContentType("application/json").syncSend();
            return;
        }

        if(!authenticatedUserOptional.hasValue()){
          throw new InvalidCredentialsError();
        }

        final UserProvider.AuthenticatedUser authenticatedUser = authenticatedUserOptional.get();

        if(request.has("firebase_token")){
          final String firebaseToken = request.getString("firebase_token");
          // An empty token is ignored; a non-empty one is routed as register_firebase_token from
          // the local server to the user's server, with device_id only when the client sent one.
          if(!firebaseToken.isEmpty()){
            final Container storeFirebaseTokenRequest = new ContainerImpl();
            storeFirebaseTokenRequest.putString("firebase_token", firebaseToken);
            if (request.has("device_id")) {
              storeFirebaseTokenRequest.putString("device_id", request.getString("device_id"));
            }
            mRequestRouter.processRequest(new Request(
              authenticatedUser.getServerName(),
              mProvisioning.getLocalServer().getName(),
              authenticatedUser.getId(),
              answer.getInt("selected_api_version"),
              "register_firebase_token",
              false,
              storeFirebaseTokenRequest
            ));
            // From version 13 on, the user's older stored tokens are pruned after registration; a
            // failure there is logged and does not stop the login.
            if (chosenVersion.get() >= 13) {
              clearOldFirebaseToken(authenticatedUser.getId());
            }
          }
        }

        // The auth_token block repeats the session cookie and its expiry in the body, so clients
        // that cannot read Set-Cookie still receive them.
        final Container token = new ContainerImpl();
        token.putString("cookie", authenticatedUser.getCookie());
        token.putLong("expire_on", authenticatedUser.getCookieExpire());
        answer.putContainer("auth_token", token);

        if(!"anonymous_access".equals(authMethod)){
          // Anonymous users are not asserted into the user table; every other method ensures a
          // database row exists before the details lookup.
          mUserStatements.assertDatabaseUser(authenticatedUser.getId());
        }
        // Order matters only in that every helper writes into the same answer; a failure in any of
        // them, if not one of the caught exceptions, leaves without a response.
        addUserDetails(chosenVersion.get(), authenticatedUser, answer);
        addPublicApiUrls(authenticatedUser, extractReferHostname(httpRequest),answer, answer.getInt("selected_api_version"));
        addCapabilities(chosenVersion.get(), authenticatedUser, answer);
        addProductName(chosenVersion.get(), authenticatedUser, answer);

        answer.putString("version", "Suite");

        // Built per call because SimpleDateFormat is not thread-safe; Locale.US keeps day and
        // month names in English, as the Expires cookie attribute needs.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(
          "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        HttpServerService.HttpResponseSender httpResponse = HttpServerService.HttpResponseSender
                .build(channelHandlerContext, httpRequest, 200,
                        Unpooled.wrappedBuffer(answer.toJsonString().getBytes(StandardCharsets.UTF_8)))
                .setContentType("application/json");

        // Cookie logins already hold a session cookie, so only password and anonymous logins get a
        // Set-Cookie; getCookieExpire is passed to new Date, so it is read as epoch milliseconds.
        if (!authMethod.equals("zimbra_token")) {
          httpResponse.addCookies(Collections.singletonList(authenticatedUser.getCookie() +
                  "; Path=/; Expires=" +
                  dateFormat.format(new Date(authenticatedUser.getCookieExpire())) +
                  "; SameSite=Strict; HttpOnly"));
        }
        httpResponse.syncSend();
      } catch(ChangePasswordAccountException e){
        final Container errorResponse = new ContainerImpl();
        errorResponse.putString("error", "must_change_password");
        errorResponse.putString("__debug_info", "Password must be changed");
        HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 403,
          Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
          .setContentType("application/json").syncSend();
      } catch(MaintenanceModeAccountException e){
        final Container errorResponse = new ContainerImpl();
        errorResponse.putString("error", "account_in_maintenance_mode");
        errorResponse.putString("__debug_info", "Account in maintenance mode");
        HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 503,
          Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
          .setContentType("application/json").syncSend();
      } catch(InvalidCredentialsError error){
        // Credential failures are logged without the account name.
        ZELog.chat.warn("Invalid credential error");
        final Container errorResponse = new ContainerImpl();
        errorResponse.putString("error", "invalid_credentials");
        HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 401,
          Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
          .setContentType("application/json").syncSend();
      } catch(NotLicensed | DelegatedOrResourcesNotAllowedToChatError ex){
        final Container errorResponse = new ContainerImpl();
        errorResponse.putString("error", "not_enabled");
        HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 403,
          Unpooled.wrappedBuffer(errorResponse.toJsonString().getBytes(StandardCharsets.UTF_8)))
          .setContentType("application/json").syncSend();
      } catch(ZimbraException ze) {
        // Any other ZimbraException is logged with its stack and answered with an empty 500 body.
        ZELog.chat.err(ZEUtils.exceptionToString(ze));
        HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 500,
          Unpooled.EMPTY_BUFFER).setContentType("application/json").syncSend();
      }
    } else {
      // On no overlap the server range is always reported; the error names the side that is
      // behind, e.g. client 3..5 against server 7..16 gives client_too_old.
      answer.putLong("max_api_version", serverMax);
      answer.putLong("min_api_version", serverMin);

      // If neither comparison holds, as for an inverted client range 9..6 against server 5..20,
      // the 501 carries only the server range and no error.
      if(clientMax < serverMin){
        answer.putString("error", "client_too_old");
      }

      if(clientMin > serverMax){
        answer.putString("error", "server_too_old");
      }
      HttpServerService.HttpResponseSender.build(channelHandlerContext, httpRequest, 501,
        Unpooled.wrappedBuffer(answer.toJsonString().getBytes(StandardCharsets.UTF_8)))
        .setContentType("application/json").syncSend();
    }
  }

  /**
   * Runs in one transaction: every stored pair for the user whose integer part is 8 or less is
   * deleted by its string part, then committed. On an SQLException it logs and rolls back, and
   * only a failed rollback escapes, as a RuntimeException.
   */
  private void clearOldFirebaseToken(String userId) {
    DbHelper.DbConnection connection = null;
    try {
      connection = mDbHelper.beginTransaction();
      List<Pair<String, Integer>> firebaseTokens = mUserStatements.getFirebaseTokens(connection, userId);
      for (Pair<String, Integer> token : firebaseTokens) {
        if(token.getSecond() <= 8){
          mUserStatements.deleteFirebaseToken(connection, token.getFirst());
        }
      }
      connection.commitAndClose();
    } catch (SQLException e) {
      ZELog.chat.err(String.format("Could not clear Firebase token:\n%s", ZEUtils.exceptionToString(e)));
      ZELog.chat.debug(ZEUtils.exceptionToString(e));
      if(connection != null){
        try {
          connection.rollbackAndClose();
        } catch (SQLException exception) {
          throw new RuntimeException("Could not rollback connection while cleaning tokens", exception);
        }
      }
    }
  }

  // Forwards the login request to the server hosting the account
  private void getResponseFromRightServer(
    Account accountDetails,
    ChannelHandlerContext channelHandlerContext,
    FullHttpRequest httpRequest
  ) {
    // The proxy targets the account's mail host under the "login" endpoint; execute returns right
    // after connect, so the rest of this exchange is left to the proxy.
    final TeamTransparentProxy proxy = mTeamTransparentProxyFactory.create(
      "login",
      accountDetails.getMailHost(),
      channelHandlerContext,
      httpRequest
    );
    proxy.connect();
  }

  /**
   * Versions 0 and 1 get no product_name. Network edition always reports "connect", anonymous
   * users "team_pro", and accounts "team_pro" or "team_basic" by whether team chat is enabled and
   * licensed for them.
   */
  private void addProductName(
    final int apiVersion,
    final UserProvider.AuthenticatedUser user,
    final Container answer
  ) {
    if(apiVersion <= 1){
      return;
    }

    if(mPackageVendor.isNetworkEdition()){
      answer.putString("product_name", "connect");
    } else if (user.isAnonymous()) {
      answer.putString("product_name", "team_pro");
    } else {
      final Account account = mProvisioning.assertAccountById(user.getId());
      final boolean enabledAndLicensed =
        mAccountConfig.isTeamChatEnabledAndLicensed(account);

      if (enabledAndLicensed) {
        answer.putString("product_name", "team_pro");
      } else {
        answer.putString("product_name", "team_basic");
      }
    }
  }

  private Optional<String> extractReferHostname(final FullHttpRequest httpRequest) {
    final Pattern refererPattern = Pattern.compile("(https?://[^/]+)/?.*");
    String value = httpRequest.headers().getAsString(HttpHeaderNames.REFERER);
    if (value == null) {
      value = httpRequest.headers().getAsString(HttpHeaderNames.ORIGIN);
      if (value == null) {
        return Optional.empty();
      }
    }
    final Matcher matcher = refererPattern.matcher(value);
    if (matcher.matches()) {
      return Optional.of(matcher.group(1));
    } else {
      return Optional.empty();
    }
  }

  /**
   * canVideoCall depends on the version tier. From 17 it is true unless video servers are
   * configured but none is connected. From 8 to 16 it is always true, and below 8 only when no
   * video connection is active.
   */
  private void addCapabilities(
    final Integer apiVersion,
    final UserProvider.AuthenticatedUser user,
    final Container answer
  ) {
    final boolean canVideoCall;
    if(apiVersion >= 17){
      canVideoCall = !mVideoServerPoolService.hasInstancesConfigured() || mVideoServerPoolService.hasActiveConnection();
    } else if(apiVersion >= 8){
      canVideoCall = true;
    } else {
      canVideoCall = !mVideoServerPoolService.hasActiveConnection();
    }
    // Anonymous users get every creation and sharing flag false, a group limit of 0 and global
    // rather than per-account settings. The constructor arguments are positional, so their order
    // must match UserCapabilities.
    if(user.isAnonymous()){
      answer.putContainer("capabilities",
        new UserCapabilities(
          false,
          false,
          false,
          false,
          false,
          canVideoCall,
          mVideoServerPoolService.hasInstancesConfigured(),
          0,
          mGlobalConfig.getTeamEditMessageTimeLimit(),
          mGlobalConfig.getTeamDeleteMessageTimeLimit(),
          mGlobalConfig.canReplyToMessages(),
          mGlobalConfig.canForwardMessages(),
          mGlobalConfig.hideUserPresenceUpdates(),
          mGlobalConfig.hideMessageReads(),
          false,
          (Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)
        ).encode(apiVersion)
      );
    } else {
      final Account account = mProvisioning.assertAccountById(user.getId());
      final Cos cos = account.getCOS();
      final boolean enabledAndLicensed = mAccountConfig.isTeamChatEnabledAndLicensed(account);
      final boolean videoChatEnabled;
      // On network edition video chat also requires team chat to be enabled and licensed for the
      // account; elsewhere the account setting alone decides.
      if (mPackageVendor.isNetworkEdition()) {
        videoChatEnabled = mAccountConfig.isVideoChatEnabled(account) && enabledAndLicensed;
      } else {
        videoChatEnabled = mAccountConfig.isVideoChatEnabled(account);
      }
      final boolean videoChatAvailable = videoChatEnabled && canVideoCall;

      final boolean isDriveLicensed = mLicenseManager.getLicense().isModuleLicensed(ModuleName.DRIVE.getModuleName());

      answer.putContainer("capabilities",
        new UserCapabilities(
          mAccountConfig.isTeamChatCreateConversationEnabled(account),
          mAccountConfig.isTeamChatCreateGroupEnabled(account),
          mAccountConfig.isTeamChatCreateSpaceEnabled(account) && enabledAndLicensed,
          mAccountConfig.isTeamChatCreateInstantMeetingEnabled(account) && enabledAndLicensed,
          mDriveModuleSwitch.isOn() && mAccountConfig.isTeamChatShareFileEnabled(account) && isDriveLicensed,
          videoChatAvailable,
          mVideoServerPoolService.hasInstancesConfigured(),
          (int)mAccountConfig.getTeamChatGroupLimit(account),
          mAccountConfig.getTeamEditMessageTimeLimit(account),
          mAccountConfig.getTeamDeleteMessageTimeLimit(account),
          mAccountConfig.canReplyToMessages(account),
          mAccountConfig.canForwardMessages(account),
          mCosConfig.hideUserPresenceUpdates(cos),
          mCosConfig.hideMessageReads(cos),
          enabledAndLicensed,
          (Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)
        ).encode(apiVersion)
      );
    }
  }

  private void addPublicApiUrls(
    final UserProvider.AuthenticatedUser user,
    final Optional<String> referSchema,
    final Container answer,
    final int selectedApiVersion
  ) {
    String loginUrl;
    String apiUrl;
    String wsUrl;
    String userRoomUrl;
    String meetNowUrl;
    if(referSchema.hasValue()){
      loginUrl = new StringBuilder()
        .append(referSchema.get())
        .append("/zx/team")
        .append("/login")
        .toString();
      apiUrl = referSchema.get() + "/zx/team" +
        (selectedApiVersion >= 7 ? "/" + selectedApiVersion : "");
      // Websocket URLs swap the scheme to its ws equivalent: https becomes wss and http becomes
      // ws.
      wsUrl = new StringBuilder()
        .append(referSchema.get())
        .append("/zx/ws-chat")
        .append('/')
        .append(selectedApiVersion)
        .toString()
        .replace("https://", "wss://")
        .replace("http://", "ws://");
      userRoomUrl = referSchema.get() + "/zx/team/user-room";
      meetNowUrl = referSchema.get() + "/zx/team/meet-now";
    } else {
      loginUrl =  Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById(user.getDomainId()),
        "/zx/team/login");
      apiUrl = Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById(user.getDomainId()),
        "/zx/team" + (selectedApiVersion >= 7 ? "/" + selectedApiVersion : ""));
      wsUrl = Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById(user.getDomainId()),
        "/zx/ws-chat/" + selectedApiVersion)
        .replace("https://", "wss://")
        .replace("http://", "ws://");
      meetNowUrl = Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById(user.getDomainId()),
        "/zx/team/meet-now"
      );
      userRoomUrl = Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById(user.getDomainId()),
        "/zx/team/user-room"
      );
    }
    answer.putString("public_login_url", loginUrl);
    answer.putString("public_api_url", apiUrl);
    answer.putString("public_ws_url", wsUrl);
    // Path-only keys are added from version 7, and meet-now and user-room entries only from 17,
    // although their URLs are computed for every version.
    if(selectedApiVersion >= 7){
      answer.putString("public_login_path", "/zx/team/login");
      answer.putString("public_api_path", "/zx/team/v" + selectedApiVersion);
      answer.putString("public_ws_path", "/zx/ws-chat/" + selectedApiVersion);
    }
    if (selectedApiVersion >= 17) {
      answer.putString("public_meet_now_url", meetNowUrl);
      answer.putString("public_meet_now_path", "/zx/team/meet-now");
      answer.putString("public_user_room_url", userRoomUrl);
      answer.putString("public_user_room_path", "/zx/team/user-room");
    }
  }

  /**
   * Routes a getUserDetails request for this one user to the user's server and copies results,
   * then the user id, then user_details into user_info. A missing level or a routing failure
   * propagates to execute.
   */
  private void addUserDetails(
    final Integer apiVersion,
    final UserProvider.AuthenticatedUser user,
    final Container answer
  ) throws
    TimeoutError,
    SQLException,
    ServiceUnavailableException,
    ContainerDecoderException {

    final Container userDetailsRequest = new ContainerImpl();
    userDetailsRequest.putListString("user_ids", Collections.singletonList(user.getId()));

    final Answer userDetailsAnswer = mRequestRouter.processRequest(
      new Request(
        user.getServerName(),
        mProvisioning.getLocalServer().getName(),
        user.getId(),
        apiVersion,
        "getUserDetails",
        false,
        userDetailsRequest
      )
    );

    final Container userDetails = userDetailsAnswer.getBody()
      .getContainer("results")
      .getContainer(user.getId())
      .getContainer("user_details");

    answer.putContainer("user_info", userDetails);
  }

  /**
   * Intersects the two ranges and returns the highest common version. Client 5..18 against server
   * 7..16 gives max(5,7)=7 and min(18,16)=16, so 16 is chosen; client 3..5 against 7..16 gives 7 >
   * 5, so the result is empty.
   */
  private Optional<Integer> computeSelectedApiVersion(
    final int minRequestedVersion,
    final int maxRequestedVersion,
    final int minServerVersion,
    final int maxServerVersion
  ) {
    final int min = Math.max(minRequestedVersion, minServerVersion);
    final int max = Math.min(maxRequestedVersion, maxServerVersion);

    if(min <= max){
      return Optional.of(max);
    }
    return Optional.empty();
  }

  /**
   * Compares server names; an account whose server cannot be resolved counts as not local, so
   * execute proxies it to the account's mail host.
   */
  private boolean isUserOnThisMailbox(final Account user) {
    final Server userServer = mProvisioning.getServer(user);
    return userServer != null && mProvisioning.getLocalServer().getName().equals(userServer.getName());
  }
}

/*
 * Serves the HTTP API under /zx/team as a Netty handler and wires it into the server and the API
 * version registry. start registers a raw send-file handler and this handler, records the TEAM
 * version range 1 to 18, and registers the ZxChat endpoints. Each request is retained and handed
 * to the activity manager, which runs channelRead_async. That method parses the URI. A versioned
 * path is authenticated by cookie, then either dispatched to a dedicated API object or wrapped in
 * a Request for the router. An unversioned path goes to APIs that need no login. Responses are
 * JSON and force the connection closed, and unmatched URIs get 404.
 */
package com.jalretia.modules.chat.v3.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ClusterError;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.Error.MetadataInvalidValue;
import com.jalretia.lib.Error.MetadataKeyInvalidTypeFoundError;
import com.jalretia.lib.Error.MetadataKeyNotFoundError;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.json.JSONException;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.auth.endpoints.EndpointsAggregator;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilder;
import com.jalretia.modules.auth.endpoints.contracts.EndpointsBuilderImpl;
import com.jalretia.modules.chat.v3.analytics.TeamMatomoTracker;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.CheckMeetingEmailApi;
import com.jalretia.modules.chat.v3.api.DownloadFileApi;
import com.jalretia.modules.chat.v3.api.GetImageApi;
import com.jalretia.modules.chat.v3.api.GetPreviewApi;
import com.jalretia.modules.chat.v3.api.LoginApi;
import com.jalretia.modules.chat.v3.api.LogoutApi;
import com.jalretia.modules.chat.v3.api.MeetNowApi;
import com.jalretia.modules.chat.v3.api.MeetingApi;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.api.SendFileApi;
import com.jalretia.modules.chat.v3.api.UnknownApi;
import com.jalretia.modules.chat.v3.api.UploadConversationPictureApi;
import com.jalretia.modules.chat.v3.api.UploadUserPictureApi;
import com.jalretia.modules.chat.v3.api.UserRoomApi;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.core.ApiVersionUtils;
import com.jalretia.modules.core.services.versions.ApiVersionService;
import com.jalretia.modules.core.services.versions.ServiceAlreadyDeployedException;
import com.jalretia.modules.core.services.versions.ServiceDeletionException;
import com.jalretia.modules.core.services.versions.ServiceRegistrationException;
import com.jalretia.modules.core.versioning.APIService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Provisioning;

/**
 * Marked sharable so Netty accepts the same instance in several pipelines. It holds no per-request
 * fields, only final collaborators set once in the constructor.
 */
@Singleton
@ChannelHandler.Sharable
public class TeamHttpService extends SimpleChannelInboundHandler<FullHttpRequest>
  implements Service {

  public static final String sTeamPath = "/zx/team";
  public static final String sGenericRegex = sTeamPath + "/.*";
  /**
   * The version must start with 1 to 9, so "/zx/team/v3/sendFile" matches but "v0" or "v01" do
   * not. These URLs also match sGenericRegex, but start registers them as a raw handler served by
   * SendFileApi.
   */
  public static final String sSendFileRegex = sTeamPath + "/v[1-9][0-9]*/sendFile";
  /**
   * Group 1 is the optional version digits and group 2 the API name up to the next '?' or '/'.
   * "/zx/team/v2/getPreview?id=5" gives "2" and "getPreview", while "/zx/team/login" gives null
   * and "login". Because the version part is optional, "/zx/team/v0/x" gives null and "v0". find
   * is used, so trailing segments after the name are ignored.
   */
  public static final Pattern sUrlPattern = Pattern.compile(sTeamPath + "/(?:v([1-9][0-9]*)/)?([^?/]*)");
  private final HttpServerService           mHttpServerService;
  private final TeamReportManager           mTeamReportManager;
  private final Provisioning                mProvisioning;
  private final RequestRouter               mRequestRouter;
  private final LoginApi                    mLoginApi;
  private final LogoutApi                   mLogoutApi;
  private final GetImageApi                 mGetImageApi;
  private final UploadUserPictureApi        mUploadUserPictureApi;
  private final UploadConversationPictureApi mUploadConversationPictureApi;
  private final ActivityManager             mActivityManager;
  private final MeetingApi                  mMeetingApi;
  private final DownloadFileApi             mDownloadFileApi;
  private final SendFileApi                 mSendFileApi;
  private final UserProvider                mUserProvider;
  private final GetPreviewApi               mGetPreviewApi;
  private final EndpointsAggregator         mEndpointsAggregator;
  private final ApiVersionService           mApiVersionService;
  private final MeetNowApi                  mMeetNowApi;
  private final UserRoomApi                 mUserRoomApi;
  private final TeamMatomoTracker           mTeamMatomoTracker;
  private final CheckMeetingEmailApi        mCheckMeetingEmailApi;

  @Inject
  public TeamHttpService(
    final HttpServerService httpServerService,
    final TeamReportManager teamReportManager,
    final Provisioning provisioning,
    final RequestRouter requestRouter,
    final LoginApi loginApi,
    final LogoutApi logoutApi,
    final GetImageApi getImageApi,
    final UploadUserPictureApi uploadUserPictureApi,
    final UploadConversationPictureApi uploadConversationPictureApi,
    final ActivityManager activityManager,
    final MeetingApi meeting,
    final DownloadFileApi downloadFileApi,
    final SendFileApi sendFileApi,
    final UserProvider userProvider,
    final GetPreviewApi getPreviewApi,
    final EndpointsAggregator endpointsAggregator,
    final ApiVersionService apiVersionService,
    final MeetNowApi meetNowApi,
    final UserRoomApi userRoomApi,
    final TeamMatomoTracker teamMatomoTracker,
    final CheckMeetingEmailApi checkMeetingEmailApi
  ) {
    // With true, the superclass releases the request once channelRead0 returns. The real work runs
    // later in an activity, which is why channelRead0 retains the request and the activity
    // releases it.
    super(true);

    mHttpServerService = httpServerService;
    mTeamReportManager = teamReportManager;
    mProvisioning = provisioning;
    mRequestRouter = requestRouter;
    mLoginApi = loginApi;
    mLogoutApi = logoutApi;
    mGetImageApi = getImageApi;
    mUploadUserPictureApi = uploadUserPictureApi;
    mUploadConversationPictureApi = uploadConversationPictureApi;
    mActivityManager = activityManager;
    mMeetingApi = meeting;
    mDownloadFileApi = downloadFileApi;
    mSendFileApi = sendFileApi;
    mUserProvider = userProvider;
    mGetPreviewApi = getPreviewApi;
    mEndpointsAggregator = endpointsAggregator;
    mApiVersionService = apiVersionService;
    mTeamMatomoTracker = teamMatomoTracker;
    mMeetNowApi = meetNowApi;
    mUserRoomApi = userRoomApi;
    mCheckMeetingEmailApi = checkMeetingEmailApi;
  }

  @Override
  public void start()
    throws ServiceStartException {
    mHttpServerService.registerRawHandler(sSendFileRegex, mSendFileApi);
    mHttpServerService.register(sGenericRegex, this);

    // The same bounds, 1 and 18, are passed to registerService below in the opposite order, so a
    // version change must touch both calls.
    mTeamMatomoTracker.sendTeamApiVersions(1, 18);

    try {
      // When the version service invokes the first callback, the ZxChat endpoints are unregistered
      // and rebuilt, so createEndpointBuilder evaluates the API version again. The other two
      // callbacks do nothing.
      mApiVersionService.registerService(
        APIService.TEAM,
        18,
        1,
        (intf, impl) -> {
          mEndpointsAggregator.unregister("ZxChat");
          mEndpointsAggregator.register(
            "ZxChat",
            createEndpointBuilder()
          );
        },
        () -> {
        },
        () -> {
        }
      );
      // This direct registration only runs if registerService returns normally. On
      // ServiceAlreadyDeployedException it is skipped, a warning is logged, and start still
      // succeeds.
      mEndpointsAggregator.register(
        "ZxChat",
        createEndpointBuilder()
      );
    } catch (ClusterError | ServiceRegistrationException e) {
      // Cluster or registration failures abort start with a ServiceStartException that carries
      // only the message text.
      throw new ServiceStartException(e.getMessage());
    } catch (ServiceAlreadyDeployedException e) {
      ZELog.chat.warn(e.getMessage());
    }
  }

  @Override
  public void stop() {
    // Registrations are undone in the same order start made them. A failure to unregister the
    // version service is only logged, so the ZxChat endpoints are still removed afterwards.
    mHttpServerService.unregister(sSendFileRegex);
    mHttpServerService.unregister(sGenericRegex);

    try {
      mApiVersionService.unregisterService(APIService.TEAM);
    } catch (ClusterError | ServiceDeletionException e) {
      ZELog.chat.err(e.getMessage());
    }
    mEndpointsAggregator.unregister("ZxChat");
  }

  /**
   * Describes the TEAM module's endpoints at sTeamPath, using the version returned by
   * assertApiVersion called with 1 as its last argument.
   */
  private EndpointsBuilder createEndpointBuilder() {
    return EndpointsBuilderImpl.create(ModuleName.TEAM,
      getPath(),
      ApiVersionUtils.assertApiVersion(
        APIService.TEAM,
        mProvisioning,
        mApiVersionService,
        1
      )
    );
  }

  private String getPath() {
    return sTeamPath;
  }

  /**
   * Also receives exceptions fired from the async activity in channelRead0. It writes an HTTP/1.0
   * 500 whose body is the JSON of a new empty ContainerImpl, then closes the channel.
   */
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    ZELog.chat.warn("TeamHttpService exception:\n" + ZEUtils
      .exceptionToString(cause));
    ctx.writeAndFlush(
      new DefaultFullHttpResponse(
        HttpVersion.HTTP_1_0,
        HttpResponseStatus.INTERNAL_SERVER_ERROR,
        Unpooled.wrappedBuffer(
            new ContainerImpl().toJsonString()
              .getBytes(StandardCharsets.UTF_8)
          ),
        new DefaultHttpHeaders(),
        new DefaultHttpHeaders()
      )
    );
    ctx.close();
  }

  @Override
  protected void channelRead0(final ChannelHandlerContext channelHandlerContext, final FullHttpRequest httpRequest)
    throws Exception {
    // Balances the auto-release of super(true), since the request is read after this method
    // returns; the finally block below releases it.
    httpRequest.retain();
    // Queues the work and returns at once; the activity is labelled with the module's commercial
    // name plus " Http Service".
    mActivityManager.addActivity(
      () -> {
        // Derives the client IP from the request headers, passing in the socket's remote address
        // as well.
        String requesterIp = ZEUtils
          .retrieveIPRequestFromHeaders(httpRequest.headers(), ZEUtils.extractIpFromSocketAddress(
            channelHandlerContext.channel()
              .remoteAddress()));

        String userAgent = httpRequest.headers().get("User-Agent");
        // Starts a per-request log context. channelRead_async freezes it, after setting the
        // account name for authenticated paths or straight away for unauthenticated ones.
        CurrentZeLogContext.begin()
          .setOriginalIp(requesterIp)
          .setUserAgent(userAgent)
          .setOperationModuleName(ModuleName.TEAM.getCommercialName());
        try {
          channelRead_async(channelHandlerContext, httpRequest);
        } catch (Exception e) {
          // Routing failures go down the pipeline to exceptionCaught, which answers 500 and
          // closes.
          channelHandlerContext.pipeline().fireExceptionCaught(e);
        } finally {
          // The context is ended only if it was frozen. An early failure, such as a rejected
          // cookie or a URI that does not match, leaves it unfrozen and not ended.
          if (CurrentZeLogContext.current().isFrozen()) {
            CurrentZeLogContext.end();
          }
          httpRequest.release();
        }
      },
      ModuleName.TEAM.getCommercialName() + " Http Service"
    );

  }

  private void channelRead_async(ChannelHandlerContext ctx, FullHttpRequest httpRequest)
    throws Exception {

    Matcher urlMatcher = sUrlPattern.matcher(httpRequest.uri());

    if (urlMatcher.find()) {
      // A version in the URL marks an API that needs an authenticated user.
      if (urlMatcher.group(1) != null) // authentication needed
      {
        UserProvider.AuthenticatedUser user;
        try {
          // Only InvalidCredentialsError is mapped to 401 here. Other failures from authentication
          // propagate to the catch in channelRead0.
          user = mUserProvider.authenticateWithCookie(httpRequest);

          CurrentZeLogContext.current().setAccountName(user.getName()).freeze();

          // Anonymous users skip the account lookup and the maintenance-mode check.
          if (!user.isAnonymous()) {
            final Account account = mProvisioning.assertAccountById(user.getId());
            if (
              AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(
                account.getAccountStatusAsString())) {
              ZELog.chat.err(
                "Account " + account.getName() + " in maintenance mode, closing");
              Container body = new ContainerImpl();
              body.putString("error", "internal_error");
              body.putString("__debug_info",
                "Account " + account.getName() + " in maintenance mode");

              // An account in maintenance mode is refused with 403 before any API code runs.
              sendResponseAndForceClose(
                ctx,
                httpRequest,
                403,
                body
              );

              return;
            }
          }
        } catch (InvalidCredentialsError invalidCredentialsError) {
          ZELog.chat.warn("Invalid credential error");

          sendResponseAndForceClose(
            ctx,
            httpRequest,
            HttpResponseStatus.UNAUTHORIZED.code(),
            Containers.emptyContainer()
          );

          return;
        }

        ZELog.chat.debug(ModuleName.TEAM.getCommercialName() + " request: " + httpRequest.uri());

        // Group 1 holds only digits, but a value beyond Integer.MAX_VALUE throws
        // NumberFormatException, which reaches exceptionCaught as a 500.
        int apiVersion = Integer.parseInt(urlMatcher.group(1));

        String apiName = urlMatcher.group(2);

        // These five names are handled by API objects that write their own responses. Every other
        // name leaves the switch and goes to the request router below.
        try {
          switch (apiName) {
            case "uploadUserPicture": {
              mUploadUserPictureApi.execute(user.getId(), apiVersion, httpRequest, ctx);
              return;
            }
            case "uploadConversationPicture": {
              mUploadConversationPictureApi.execute(
                user.getId(), apiVersion, extractParams(httpRequest), httpRequest, ctx
              );
              return;
            }
            case "logout": {
              mLogoutApi.execute(apiVersion, httpRequest, ctx);

              return;
            }
            case "getPreview": {
              mGetPreviewApi.execute(apiVersion, user.getId(), httpRequest, ctx,
                extractParams(httpRequest));
              return;
            }
            case "downloadFile": {
              mDownloadFileApi.execute(apiVersion, user.getId(), httpRequest, ctx,
                extractParams(httpRequest));
              return;
            }

            default: {
              //Other APIs will be sent to request router
            }
          }
        } catch (Exception unknownAPIException) {
          // Failures are reported with the URI, the query parameters and a payload parsed in
          // report mode, which masks passwords and never throws on bad JSON. The exception is then
          // rethrown to reach exceptionCaught.
          mTeamReportManager
            .doReportForHttp(
              unknownAPIException,
              httpRequest.uri(),
              extractPayload(httpRequest, true),
              extractParams(httpRequest));
          throw unknownAPIException;
        }

        // The JSON body is parsed strictly here. Invalid JSON throws JSONException, which is not
        // in the 400 list and so takes the generic branch below.
        try {
          Request request =
            parseRequest(user.getId(),
              user.getServerName(),
              extractPayload(httpRequest, false),
              apiVersion,
              apiName);

          // The router's Answer supplies both the HTTP status and the JSON body.
          Answer answer = mRequestRouter.processRequest(request);

          sendResponseAndForceClose(
            ctx,
            httpRequest,
            answer.getHttpStatus(),
            answer.getBody()
          );
          return;
        } catch (UnknownApi | MetadataKeyNotFoundError | MetadataInvalidValue |
                 ContainerDecoderException | MetadataKeyInvalidTypeFoundError e) {
          // Unknown API names and bad or missing request fields become 400 bad_request. A decoder
          // error uses its client-facing debug text, and the other errors use their message.
          Container body = new ContainerImpl();
          body.putString("error", "bad_request");

          if (e instanceof ContainerDecoderException) {
            body.putString(
              "__debug_info",
              ((ContainerDecoderException) e).getClientDebugError()
            );
          } else {
            body.putString("__debug_info", e.getMessage());
          }

          sendResponseAndForceClose(
            ctx,
            httpRequest,
            400,
            body
          );
          return;

        } catch (TimeoutError timeoutError) {

          // A timeout becomes 503 with an empty JSON body and a Retry-After of 0 to 59 seconds,
          // since nextInt(60) excludes 60.
          HttpServerService.HttpResponseSender.build(ctx, httpRequest,
              HttpResponseStatus.SERVICE_UNAVAILABLE.code(),
              Unpooled.wrappedBuffer(new ContainerImpl().toJsonString().getBytes(
                StandardCharsets.UTF_8
              ))
            ).setContentType("application/json")
            .addHeader(HttpHeaderNames.RETRY_AFTER.toString(), new Random().nextInt(60))
            .setForceClose()
            .syncSend();
          return;
        } catch (Exception requestException) {
          // The request is rebuilt for the report from a redacted payload in report mode, so a
          // body that failed JSON parsing does not throw a second time here.
          mTeamReportManager.doReport(
            requestException,
            parseRequest(
              user.getId(),
              user.getServerName(),
              extractPayload(httpRequest, true),
              apiVersion,
              apiName
            ));
          throw requestException;
        }

      } else //special APIs (authentication not needed)
      {
        try {
          // No user is known on these paths, so the context is frozen without an account name.
          CurrentZeLogContext.current().freeze();

          ZELog.chat.debug(ModuleName.TEAM.getCommercialName() + " request: " + httpRequest.uri());

          // A name not listed here falls out of the switch and gets the 404 below.
          switch (urlMatcher.group(2)) {
            case "login": {
              mLoginApi.execute(httpRequest, ctx, extractPayload(httpRequest, false));

              return;
            }
            case "getImage": {
              mGetImageApi.execute(httpRequest, ctx, extractParams(httpRequest));
              return;
            }
            case "instant-meeting": {
              mMeetingApi.execute(httpRequest, ctx);
              return;
            }
            case "meet-now": {
              mMeetNowApi.execute(httpRequest, ctx);
              return;
            }
            case "user-room": {
              mUserRoomApi.execute(httpRequest, ctx);
              return;
            }
            case "checkMeetingEmail": {
              mCheckMeetingEmailApi.execute(httpRequest, ctx, extractPayload(httpRequest, false));
              return;
            }
          }
        } catch (Exception unknownAPIException) {
          mTeamReportManager
            .doReportForHttp(
              unknownAPIException,
              httpRequest.uri(),
              extractPayload(httpRequest, true),
              extractParams(httpRequest));
          throw unknownAPIException;
        }
      }
    }

    // Reached when the URI does not match sUrlPattern, or when an unversioned name matches no case
    // above.
    Container body = new ContainerImpl();
    body.putString("error", "not_found");
    body.putString("__debug_info", "invalid url");

    sendResponseAndForceClose(
      ctx,
      httpRequest,
      HttpResponseStatus.NOT_FOUND.code(),
      body
    );
  }

  /**
   * The user's server and the local server name are stored together on the Request, with the flag
   * fixed to false.
   */
  private Request parseRequest(final String userId,
    final String userServer,
    final Container requestBody,
    final int apiVersion,
    final String apiName) {
    return new Request(
      userServer,
      mProvisioning.getLocalServer().getName(),
      userId,
      apiVersion,
      apiName,
      false,
      requestBody
    );
  }

  /**
   * Only the first value of each query key is kept, so "?id=1&id=2" yields id=1. A URI without a
   * query yields an empty container.
   */
  public static Container extractParams(final HttpRequest httpRequest) {
    Map<String, List<String>> parameters = new QueryStringDecoder(httpRequest.uri()).parameters();
    Container container = new ContainerImpl();
    for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
      container.putString(entry.getKey(), entry.getValue().get(0));
    }

    return container;
  }

  /**
   * Missing or empty content yields an empty container. With forReport set, unparsable content
   * also yields an empty container instead of throwing, and a password key is overwritten with
   * "****".
   */
  public static Container extractPayload(final FullHttpRequest httpRequest, boolean forReport)
    throws JSONException {
    ByteBuf buf = httpRequest.content();

    if (buf == null || buf.writerIndex() == 0) {
      return new ContainerImpl();
    }

    Container request;

    try {
      String payload = buf.toString(StandardCharsets.UTF_8);

      request = ZEUtils.buildContainer(payload);
    } catch (JSONException | RuntimeException jsonException) {
      if (forReport) {
        request = new ContainerImpl();
      } else {
        throw jsonException;
      }
    }

    if (forReport && request.has("password")) {
      request.putString("password", "****");
    }

    return request;
  }

  /**
   * Every response sent through here is typed as JSON and marked to force the connection closed
   * after sending.
   */
  private void sendResponseAndForceClose(
    final ChannelHandlerContext ctx,
    final HttpRequest request,
    final int status,
    final Container responseBody) {
    HttpServerService.HttpResponseSender
      .build(
        ctx, request, status,
        Unpooled.wrappedBuffer(responseBody.toJsonString().getBytes(StandardCharsets.UTF_8))
      )
      .setForceClose()
      .setContentType("application/json")
      .syncSend();
  }


}

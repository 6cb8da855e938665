/*
 * Sets up the chat websocket endpoint on each new Netty channel by inserting a login handler that
 * authenticates the HTTP upgrade request by cookie. The login handler refuses accounts in
 * maintenance mode, hands users homed on another server to a transparent proxy, and otherwise
 * rebuilds the pipeline: an optional read timeout, compression, the websocket protocol handler,
 * and a handshake listener. When the handshake completes, the listener installs, in order, the
 * ping handler, the meeting handler and the chat handler, which share one generated session id.
 * The meeting handler tracks joined meetings, pushes routed events to the client and announces
 * presence through notifyUserPresence. The chat handler turns each text frame into a Request that
 * runs on the activity manager.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventNotifier;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.providers.UserProvider.AuthenticatedUser;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

/**
 * Marked sharable because one instance initializes many channels; all per-connection state lives
 * in the inner handlers created for each channel.
 */
@ChannelHandler.Sharable
public class ChatWebSocket extends ChannelInitializer<Channel>
{
  public static final String CHAT_SOCKET_PATH = "/zx/ws-chat";
  /**
   * The trailing digits are the client API version, which the login handler parses from the last
   * path segment, e.g. "/zx/ws-chat/17" gives version 17.
   */
  public static final String CHAT_SOCKET_REGEX = CHAT_SOCKET_PATH + "/[0-9]+";

  private final TeamReportManager           mTeamReportManager;
  private final Provisioning                mProvisioning;
  private final ActivityManager             mActivityManager;
  private final RequestRouter               mRequestRouter;
  private final WebsocketNotificationEngine mWebsocketNotificationEngine;
  private final ClusterResolver             mClusterResolver;
  private final WebsocketFilter             mWebsocketFilter;
  private final TeamTransparentProxyFactory mTeamTransparentProxyFactory;
  private final Clock                       mClock;
  private final UserStatements              mUserStatements;
  private final MeetingManagerService       mMeetingManagerService;
  private final ImMessageStatements         mImMessageStatements;
  private final EventRouter                 mEventRouter;
  private final UserProvider                mUserProvider;
  private final CosConfig                   mCosConfig;
  private final GlobalConfig                mGlobalConfig;
  private final VideoServerPoolService      mVideoServerPoolService;
  private final LicenseManager              mLicenseManager;

  @Inject
  public ChatWebSocket(
    final TeamReportManager teamReportManager,
    final Provisioning provisioning,
    final ActivityManager activityManager,
    final RequestRouter requestRouter,
    final WebsocketNotificationEngine websocketNotificationEngine,
    final ClusterResolver ClusterResolver,
    final UserProvider userProvider,
    final WebsocketFilter websocketFilter,
    final TeamTransparentProxyFactory teamTransparentProxyFactory,
    final Clock clock,
    final UserStatements userStatements,
    final MeetingManagerService meetingManagerService,
    final ImMessageStatements imMessageStatements,
    final EventRouter eventRouter,
    final ConfigProvider configProvider,
    final VideoServerPoolService videoServerPoolService,
    final LicenseManager licenseManager
  )
  {
    mTeamReportManager = teamReportManager;
    mProvisioning = provisioning;
    mActivityManager = activityManager;
    mRequestRouter = requestRouter;
    mWebsocketNotificationEngine = websocketNotificationEngine;
    mClusterResolver = ClusterResolver;
    mUserProvider = userProvider;
    mWebsocketFilter = websocketFilter;
    mTeamTransparentProxyFactory = teamTransparentProxyFactory;
    mClock = clock;
    mUserStatements = userStatements;
    mMeetingManagerService = meetingManagerService;
    mImMessageStatements = imMessageStatements;
    mEventRouter = eventRouter;
    // Both configs are read once here and later consulted by notifyUserPresence to decide who may
    // see presence updates.
    mCosConfig = configProvider.getCosConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = licenseManager;
  }

  @Override
  protected void initChannel(final Channel ch)
  {
    // Requires a handler named "handler-initializer" to already be in the pipeline; Netty's
    // addAfter throws when the base name is missing.
    ch.pipeline().addAfter("handler-initializer", "login-handler", new ChatLoginHandler());
  }

  /**
   * Handles exactly one FullHttpRequest, the upgrade request, and then replaces itself.
   * SimpleChannelInboundHandler releases the request after channelRead0 returns, which is why the
   * request is retained before it is re-fired down the rebuilt pipeline.
   */
  private class ChatLoginHandler
    extends SimpleChannelInboundHandler<FullHttpRequest>
  {

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request)
    {
      // The address taken from the request headers is preferred, and the socket's remote address
      // is the fallback.
      final String requesterIp = ZEUtils.retrieveIPRequestFromHeaders(
        request.headers(),
        ZEUtils.extractIpFromSocketAddress(ctx.channel().remoteAddress())
      );

      final String userAgent = request.headers().get("User-Agent");
      // The frozen log context covers the whole login path and is closed in the finally block, so
      // every return and every error path ends it.
      CurrentZeLogContext.begin()
                         .setOriginalIp(requesterIp)
                         .setUserAgent(userAgent)
                         .setOperationModuleName(ModuleName.TEAM.getCommercialName())
                         .freeze();

      final AuthenticatedUser authenticatedUser;

      try {
        authenticatedUser = mUserProvider.authenticateWithCookie(request);

        // Anonymous users have no account to look up, so they skip the maintenance check.
        if (!authenticatedUser.isAnonymous()) {
          // reject accounts in maintenance mode
          final Account userAccount = mProvisioning.assertAccountById(authenticatedUser.getId());
          if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(userAccount.getAccountStatusAsString())) {
            ZELog.chat.err("Account " + userAccount.getName() + " in maintenance mode, closing");
            // The 403 is written first and the channel is closed only in the write listener, so
            // the response reaches the client before the connection drops.
            ctx.writeAndFlush(new DefaultHttpResponse(request.protocolVersion(), HttpResponseStatus.FORBIDDEN)).
               addListener(future1 -> {
                 ctx.close();
               }
               );
            return;
          }
        }

        ZELog.chat.info("Websocket for account " + authenticatedUser.getName());

        // If the user's home server is not this one, the proxy takes over this context and the
        // request, and the pipeline is left unchanged.
        if (!mProvisioning.getLocalServer().getName().equals(authenticatedUser.getServerName())) {
          ZELog.chat
            .info("Websocket for account " + authenticatedUser.getName() + " redirect to " + authenticatedUser.getServerName());
          final TeamTransparentProxy proxy = mTeamTransparentProxyFactory.create(
            "anonymous_websocket_" + authenticatedUser.getId(),
            authenticatedUser.getServerName(),
            ctx,
            request
          );
          proxy.connect();
          return;
        }

        final String uri = request.uri();
        // Takes everything after the last slash, e.g. "/zx/ws-chat/15" gives "15". A non-numeric
        // segment makes parseInt throw, and the generic catch turns that into a 401.
        final String version = uri.substring(uri.lastIndexOf('/') + 1);
        final int apiVersion = Integer.parseInt(version);

        // Only clients at version 15 or higher get a 30-second read timeout, placed first so it
        // sees every inbound read. These are also the only versions whose JSON pings the ping
        // handler answers.
        if (apiVersion >= 15) {
          ctx.pipeline().addFirst("timeout-handler", new ReadTimeoutHandler(30));
        }

        // Compression goes before login-handler, so once login-handler is replaced the order is
        // compression, then websocket-handler.
        ctx.pipeline()
           .addBefore("login-handler", "websocket-compression-handler", new WebSocketServerCompressionHandler());
        // The arguments are: no subprotocols, extensions allowed, 65536-byte maximum frame size,
        // no mask-mismatch allowance, and a prefix match on the path. The prefix match is what
        // lets "/zx/ws-chat/17" match CHAT_SOCKET_PATH.
        ctx.pipeline()
           .replace(
             "login-handler",
             "websocket-handler",
             new WebSocketServerProtocolHandler(
               CHAT_SOCKET_PATH, null, true, 65536, false, true)
           );
        // One id per connection, shared by the meeting and chat handlers and sent to the client as
        // user_session_id.
        final String currentSessionId = UUID.randomUUID().toString();
        // The handshake listener must be in place before the request is re-fired, because the
        // handshake completes while that read is being handled.
        registerChatHandler(authenticatedUser, ctx.channel(), apiVersion, currentSessionId);

        /**
         * Fire the current message (the upgrade/handshake one) to start the next phase in
         * chain (the compression and later handshake and listener handlers)
         */
        final ChannelHandlerContext compressionCtx = ctx.pipeline().context("websocket-compression-handler");
        ((ChannelInboundHandler) compressionCtx.handler()).channelRead(compressionCtx, request.retain());
      } catch (InvalidCredentialsError ice) {
        // A bad or missing cookie is answered with 401, then the channel is closed after the
        // write.
        ZELog.chat.warn("Invalid credential error");
        ctx.writeAndFlush(new DefaultHttpResponse(request.protocolVersion(), HttpResponseStatus.UNAUTHORIZED)).
           addListener(future1 -> ctx.close()
           );
      } catch (Exception e) {
        // Any other failure, such as a non-numeric version or a failed account lookup, is logged
        // and answered with the same 401.
        ZELog.chat.err(ZEUtils.exceptionToString(e));
        ctx.writeAndFlush(new DefaultHttpResponse(request.protocolVersion(), HttpResponseStatus.UNAUTHORIZED)).
           addListener(future1 -> ctx.close()
           );
      } finally {
        CurrentZeLogContext.end();
      }
    }

    /**
     * Adds a one-shot listener right after websocket-handler. On HandshakeComplete it swaps itself
     * for the ping handler and chains the meeting and chat handlers after it; every other user
     * event passes through unchanged.
     */
    private void registerChatHandler(
      final AuthenticatedUser user,
      final Channel channel,
      final int apiVersion,
      final String currentSessionId
    )
    {
      channel.pipeline()
             .addAfter("websocket-handler", "websocket-handshake-listener", new ChannelInboundHandlerAdapter() {
               @Override
               public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt)
                 throws Exception
               {
                 if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                   channel.pipeline()
                          .replace("websocket-handshake-listener",
                            "websocket-ping-handler", new ChatWebsocketPingHandler(apiVersion)
                          );
                   // Meeting rooms are enabled only when all of these hold: API version 17 or
                   // higher, configured video server instances, and a true
                   // "meeting_rooms_features" flag in the license. When the flag is false, the
                   // meeting handler does its own meeting tracking.
                   channel.pipeline()
                          .addAfter("websocket-ping-handler",
                            "websocket-meeting-handler",
                            new ChatWebsocketMeetingHandler(
                              currentSessionId,
                              user,
                              apiVersion >= 17 && mVideoServerPoolService.hasInstancesConfigured() &&
                              (boolean) mLicenseManager.getLicense()
                                                       .getModule("ZxChat")
                                                       .getExtraFeatures()
                                                       .getOrDefault("meeting_rooms_features", false),
                              apiVersion
                            )
                          );
                   // The chat handler comes last, so it only receives frames the ping handler did
                   // not consume and the meeting handler forwarded.
                   channel.pipeline()
                          .addAfter("websocket-meeting-handler",
                            "websocket-chat",
                            new ChatWebsocketHandler(currentSessionId, user, apiVersion)
                          );
                 } else {
                   super.userEventTriggered(ctx, evt);
                 }
               }
             }
             );
    }
  }

  /**
   * Sends websocket ping frames on a fixed schedule and answers JSON {"type":"ping"} text frames
   * with a pong. It consumes only those ping frames; every other frame passes to the next handler.
   */
  private class ChatWebsocketPingHandler
    extends SimpleChannelInboundHandler<TextWebSocketFrame>
  {

    private final int           mApiVersion;
    private       ActivityTimer mPingActivity;

    public ChatWebsocketPingHandler(final int apiVersion)
    {
      mApiVersion = apiVersion;
      mPingActivity = null;
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx)
    {
      // The timer starts only when the handler is added after the handshake, and channelInactive
      // cancels it.
      mPingActivity = mActivityManager.scheduleActivityAtFixedRate(
        () -> ctx.writeAndFlush(new PingWebSocketFrame()),
        Team.Config.sChatWebsocketPingInterval,
        Team.Config.sChatWebsocketPingInterval,
        "Websocket Ping Activity At Fixed Rate"
      );
    }

    @Override
    public boolean acceptInboundMessage(final Object msg)
      throws Exception
    {
      try {
        // The super check runs first so the cast is only reached for TextWebSocketFrame. Returning
        // false makes SimpleChannelInboundHandler forward the frame, e.g. {"type":"send"} goes on
        // to the next handlers, and so does any frame from a client below version 15.
        return mApiVersion >= 15 &&
               super.acceptInboundMessage(msg) &&
               ZEUtils.buildContainer(((TextWebSocketFrame) msg).text()).optString("type", "").equals("ping");
      } catch (JSONException ignored) {
        // Text that is not valid JSON is not treated as a ping and is forwarded.
        return false;
      }
    }

    @Override
    protected void channelRead0(
      final ChannelHandlerContext ctx,
      final TextWebSocketFrame msg
    )
    {
      // The pong is written on this context, so it starts from this handler and travels outward
      // toward the client.
      final Container pongContainer = new ContainerImpl();
      pongContainer.putString("type", "pong");
      ctx.writeAndFlush(new TextWebSocketFrame(pongContainer.toJsonString()));
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx)
      throws Exception
    {
      // Cancels the fixed-rate ping so no writes are scheduled on a closed channel.
      if (mPingActivity != null) {
        mPingActivity.cancel();
      }
      mPingActivity = null;
      super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause)
      throws Exception
    {
      super.exceptionCaught(ctx, cause);
    }

  }

  /**
   * Keeps one connection's meeting state. When meeting rooms are disabled, it records meetings
   * this session joins, keeps pinging them, and leaves them when the socket closes. It also
   * registers an event notifier that pushes filtered events to the client, and announces the user
   * online and offline.
   */
  private class ChatWebsocketMeetingHandler
    extends SimpleChannelInboundHandler<TextWebSocketFrame>
  {
    private final String                   mCurrentSessionId;
    private final AuthenticatedUser        mUser;
    private final boolean                  mHasMeetingRooms;
    private final int                      mApiVersion;
    /**
     * Updated from the client's join_meeting frames, so that only the meeting_joined event
     * answering this session's own join is recorded.
     */
    private final AtomicReference<String>  mLastTemporaryClientMeetingId;
    /**
     * Assigned in handlerAdded and needed again in channelInactive to unregister the same
     * notifier.
     */
    private       EventNotifier            mEventNotifier;
    private       ActivityTimer            mPingActivity;
    /**
     * Two inverse maps, meeting to conversation and conversation to meeting, updated together.
     * They are written from channelRead0 and from activities queued on mActivityManager.
     */
    private final Map<String, String>      mMeetingToConversation;
    private final Map<String, String>      mConversationToMeeting;

    public ChatWebsocketMeetingHandler(
      final String currentSessionId,
      final AuthenticatedUser user,
      final boolean hasMeetingRooms,
      final int apiVersion
    )
    {
      mCurrentSessionId = currentSessionId;
      mUser = user;
      mHasMeetingRooms = hasMeetingRooms;
      mApiVersion = apiVersion;
      mLastTemporaryClientMeetingId = new AtomicReference<>("");
      mPingActivity = null;
      mMeetingToConversation = new ConcurrentHashMap<>();
      mConversationToMeeting = new ConcurrentHashMap<>();
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx)
    {
      // Events the client's API version cannot handle are dropped at once; compatible ones are
      // processed later as an activity. Map updates happen before the send filter so that
      // shouldSend sees the newly joined meeting.
      mEventNotifier = chatEvent -> {
        if (chatEvent.isCompatible(mApiVersion)) {
          final Container container = chatEvent.getBody();
          mActivityManager.addActivity(
            () -> {
              if (!mHasMeetingRooms) {
                // A meeting_joined event is recorded in both maps only when its temporary id
                // matches the one from this session's last join_meeting frame.
                if (container.getString("type").equals("meeting_joined")) {
                  if (container.optString("temporary_client_meeting_id", "")
                               .equals(mLastTemporaryClientMeetingId.get())) {
                    final Container meeting = container.getContainer("meeting");
                    final String meetingId = meeting.getString("id");
                    final String conversationId = meeting.optString("conversation_id", "");
                    mMeetingToConversation.put(meetingId, conversationId);
                    mConversationToMeeting.put(conversationId, meetingId);
                  }
                } else if (container.getString("type").equals("meeting_closed")) {
                  final String meetingId = container.getString("meeting_id");
                  // The conversation returned by the first removal is used to clear the reverse
                  // entry; nothing is cleared when the meeting was unknown.
                  final String conversationId = mMeetingToConversation.remove(meetingId);
                  if (conversationId != null) {
                    mConversationToMeeting.remove(conversationId);
                  }
                }
              }

              // The filter decides by session id and by the meetings this socket has joined, then
              // tailors the event to this user before it is written.
              if (mWebsocketFilter.shouldSend(
                container,
                mCurrentSessionId,
                mMeetingToConversation
              )) {
                final Container event = mWebsocketFilter.filter(container, mUser.getId(), mCurrentSessionId);
                ZELog.chat.debug("Sending event " + event.toPrettyJsonString());
                ctx.channel().writeAndFlush(new TextWebSocketFrame(event.toJsonString()));
              }
            }, "Chat events activity"
          );
        }
      };
      try {
        // If registration fails, the failure is logged and the socket stays open but gets no
        // routed events.
        mWebsocketNotificationEngine.registerWebsocket(mUser.getId(), mEventNotifier);
      } catch (SQLException e) {
        ZELog.chat.err("Could not register websocket for " + mUser.getId() + ": " + e.getMessage());
        ZELog.chat.debug(ZEUtils.exceptionToString(e));
      }
      mActivityManager.addActivity(
        () -> {
          final String userId = mUser.getId();
          try {
            // A count of exactly 1 means this is the user's first open socket, so only then is
            // "online" broadcast; a second tab sees 2 and stays silent.
            if (mWebsocketNotificationEngine.activeWebsockets(userId) == 1) {
              notifyUserPresence(userId, "online", Optional.empty(), Collections.emptySet());
            }
          } catch (SQLException e) {
            ZELog.chat.debug("Could not notify presence for " + userId + ": " + ZEUtils.exceptionToString(e));
          }
          // Sends the client its server-assigned session id, the same value the chat handler
          // stamps on every request.
          final Container container = new ContainerImpl();
          container.putString("type", "user_session_id");
          container.putString("session_id", mCurrentSessionId);
          ZELog.chat.debug("Sending " + container);
          ctx.channel().writeAndFlush(new TextWebSocketFrame(container.toJsonString()));
        }, "Update user presence and user session ID activity"
      );
      // Only without meeting rooms: every 30000 units, as both initial delay and period, each
      // tracked meeting is re-joined with is_ping true to keep the membership alive.
      if (!mHasMeetingRooms) {
        mPingActivity = mActivityManager.scheduleActivityAtFixedRate(
          () -> {
            // Loops over a copy of the keys so that removals inside the loop do not affect the
            // iteration.
            for (final String meetingId : new ArrayList<>(mMeetingToConversation.keySet())) {
              final Container requestBody = new ContainerImpl();
              requestBody.putString("meeting_id", meetingId);
              requestBody.putString("requester_session_id", mCurrentSessionId);
              requestBody.putString("user_id", mUser.getId());
              requestBody.putBoolean("is_ping", true);
              // A meeting whose server cannot be resolved is skipped this round and stays tracked.
              final Optional<String> server = mClusterResolver.resolveMeeting(meetingId);
              if (server.hasValue()) {
                Request request = null;

                try {
                  request = new Request(
                    server.getValue(),
                    mProvisioning.getLocalServer().getName(),
                    mUser.getId(),
                    mApiVersion,
                    "join_meeting",
                    false,
                    requestBody
                  );
                  final Answer answer = mRequestRouter.processRequest(request);
                  // Any non-200 answer stops the pings for that meeting. Only the
                  // meeting-to-conversation entry is removed here.
                  if (answer.getHttpStatus() != HttpResponseStatus.OK.code()) {
                    mMeetingToConversation.remove(meetingId);
                  }
                } catch (Exception ex) {
                  ZELog.chat.err(ZEUtils.exceptionToString(ex));
                  // request is still null if building it threw, and it is passed to the report
                  // as-is.
                  mTeamReportManager.doReport(ex, request);
                }
              }
            }
          },
          30000L,
          30000L,
          "Ping Meeting Scheduled Activity At Fixed Rate"
        );
      }
    }

    /**
     * Without meeting rooms, inspects join and leave frames to keep the maps current; every frame
     * is then forwarded to the chat handler.
     */
    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, final TextWebSocketFrame frame)
      throws Exception
    {
      if (!mHasMeetingRooms) {
        final Container requestBody = ZEUtils.buildContainer(frame.text());
        switch (requestBody.optString("type", "")) {
          case "join_meeting":
            // Remembers the client's temporary id so the matching meeting_joined event can be
            // recognised later.
            mLastTemporaryClientMeetingId.set(requestBody.optString("temporary_client_meeting_id", ""));
            break;
          case "leave_meeting":
            final String meetingId;
            final String conversationId;
            // A leave can name either the meeting or the conversation. Both directions are
            // removed, and the other side is skipped when it was unknown.
            if (requestBody.has("meeting_id")) {
              meetingId = requestBody.optString("meeting_id", "");
              conversationId = mMeetingToConversation.remove(meetingId);
              if (conversationId != null) {
                mConversationToMeeting.remove(conversationId);
              }
            } else {
              conversationId = requestBody.optString("conversation_id", "");
              meetingId = mConversationToMeeting.remove(conversationId);
              if (meetingId != null) {
                mMeetingToConversation.remove(meetingId);
              }
            }
            break;
        }
      }
      // retain is needed because SimpleChannelInboundHandler releases the frame when this method
      // returns, while the next handler still reads it.
      ctx.fireChannelRead(frame.retain());
    }

    @Override
    public void exceptionCaught(
      final ChannelHandlerContext ctx,
      final Throwable cause
    )
    {
      ZELog.chat.err(
        "Exception caught in WS on MeetingHandler for user " + mUser.getId() +
        " with session id: " + mCurrentSessionId
      );
      ZELog.chat.err(ZEUtils.exceptionToString(cause));
      // Closing the channel triggers channelInactive, which leaves meetings and announces the user
      // offline.
      ctx.channel().close();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx)
      throws Exception
    {
      // Stops meeting pings first so no new join is sent while the leave requests are being built.
      if (mPingActivity != null) {
        mPingActivity.cancel();
      }
      mPingActivity = null;
      // One leave_meeting request per tracked meeting with a resolvable server. They are built on
      // the calling thread and sent together in a single activity.
      final List<Request> requestList = new LinkedList<>();
      for (final String meetingId : mMeetingToConversation.keySet()) {
        final Container requestBody = new ContainerImpl();
        requestBody.putString("meeting_id", meetingId);
        requestBody.putString("requester_session_id", mCurrentSessionId);
        final Optional<String> server = mClusterResolver.resolveMeeting(meetingId);
        if (server.hasValue()) {
          requestList.add(
            new Request(
              server.getValue(),
              mProvisioning.getLocalServer().getName(),
              mUser.getId(),
              mApiVersion,
              "leave_meeting",
              false,
              requestBody
            )
          );
        }
      }

      if (!requestList.isEmpty()) {
        mActivityManager.addActivity(
          () -> {
            try {
              mRequestRouter.processRequests(requestList);
            } catch (Exception ex) {
              ZELog.chat.debug("LeaveMeeting failed: " + ZEUtils.exceptionToString(ex));
              mTeamReportManager.doReport(ex);
            }
          }, "TeamWebsocket-AutoLeaveMeeting"
        );
      }

      try {
        // Unregisters before the count below is taken, so a count of 0 means this was the user's
        // last socket.
        mWebsocketNotificationEngine.unregisterWebsocket(mUser.getId(), mEventNotifier);
      } catch (SQLException e) {
        ZELog.chat.err("Could not unregister websocket for " + mUser.getId() + ": " + e.getMessage());
        ZELog.chat.debug(ZEUtils.exceptionToString(e));
      }
      mActivityManager.addActivity(
        () -> {
          final String userId = mUser.getId();
          try {
            // Only when no socket remains does the user go "offline" with a last_seen time. That
            // time is stored only for non-anonymous users, and members of the meetings still
            // tracked are told as well.
            if (mWebsocketNotificationEngine.activeWebsockets(userId) == 0) {
              final long now = mClock.now();

              if (!mUser.isAnonymous()) {
                mUserStatements.setLastSeen(userId, now);
              }
              notifyUserPresence(userId, "offline", Optional.of(now), mMeetingToConversation.keySet());
            }
          } catch (SQLException e) {
            ZELog.chat.debug("Could not notify presence for " + userId + ": " + ZEUtils.exceptionToString(e));
          }
        }, "Update user presence activity"
      );
      super.channelInactive(ctx);
    }
  }

  /**
   * Turns each forwarded text frame into a Request for the local server and runs it
   * asynchronously, stamped with this connection's session id.
   */
  private class ChatWebsocketHandler
    extends SimpleChannelInboundHandler<TextWebSocketFrame>
  {
    private final String            mCurrentSessionId;
    private final AuthenticatedUser mUser;
    private final int               mApiVersion;

    public ChatWebsocketHandler(
      final String currentSessionId,
      final AuthenticatedUser user,
      final int apiVersion
    )
    {
      mCurrentSessionId = currentSessionId;
      mUser = user;
      mApiVersion = apiVersion;
    }

    @Override
    protected void channelRead0(
      final ChannelHandlerContext ctx,
      final TextWebSocketFrame frame
    )
      throws Exception
    {
      // Re-checks maintenance mode on every frame, so a socket opened before the account entered
      // maintenance is closed on its next message.
      if (!mUser.isAnonymous()) {
        // reject accounts in maintenance mode
        final Account userAccount = mProvisioning.assertAccountById(mUser.getId());
        if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(userAccount.getAccountStatusAsString())) {
          ZELog.chat.err("Account " + userAccount.getName() + " in maintenance mode, closing");
          ctx.channel().close();
          return;
        }
      }
      final Container requestBody = ZEUtils.buildContainer(frame.text());
      // Overwrites any requester_session_id the client sent with the server-assigned one.
      requestBody.putString("requester_session_id", mCurrentSessionId);
      final String apiName = requestBody.getString("type");

      // The local server is both source and target, so the router handles the request here.
      final Request request = new Request(
        mProvisioning.getLocalServer().getName(),
        mProvisioning.getLocalServer().getName(),
        mUser.getId(),
        mApiVersion,
        apiName,
        false,
        requestBody
      );

      mActivityManager.addActivity(
        () -> {
          // The log context is opened and closed inside the activity, so it applies to the run of
          // this request.
          CurrentZeLogContext.begin()
                             .setOriginalIp(ZEUtils.extractIpFromSocketAddress(ctx.channel().remoteAddress()))
                             .setAccountName(mUser.getName())
                             .setOperationModuleName(ModuleName.TEAM.getCommercialName())
                             .set("sid", mCurrentSessionId)
                             .freeze();
          try {
            ZELog.chat.debug("Executing websocket request: " + requestBody.toPrettyJsonString());
            mRequestRouter.processRequest(request);
          } catch (Exception ex) {
            ZELog.chat.err(ZEUtils.exceptionToString(ex));
            // Failures are logged and reported, and nothing is written back to the client.
            mTeamReportManager.doReport(ex, request);
          } finally {
            CurrentZeLogContext.end();
          }
        }, "Websocket execute request"
      );
    }

    @Override
    public void exceptionCaught(
      final ChannelHandlerContext ctx,
      final Throwable cause
    )
    {
      ZELog.chat.err("Exception caught in WS on WebsocketHandler for user " +
                     mUser.getId() + " with session id: " + mCurrentSessionId);
      ZELog.chat.err(ZEUtils.exceptionToString(cause));
      // Closing here ends the connection and runs the cleanup in the meeting handler's
      // channelInactive.
      ctx.channel().close();
    }
  }

  /**
   * Collects everyone who shares a single conversation with the account, plus the members of the
   * given meetings, and drops recipients whose settings hide presence updates. Each remaining
   * recipient then gets one user_presence event. Duplicates are not removed, so an id returned by
   * both sources is notified once per occurrence.
   */
  private void notifyUserPresence(
    final String accountId,
    final String presenceType,
    final Optional<Long> now,
    final Set<String> meetings
  )
    throws SQLException
  {
    List<String> usersToNotify = mImMessageStatements.queryAllSingleConversationDestinations(
      accountId,
      Optional.empty()
    );

    for (final String meetingId : meetings) {
      usersToNotify.addAll(mMeetingManagerService.getMemberIdToNotify(meetingId));
    }

    usersToNotify = usersToNotify.stream().filter(id -> {
      final Account userAccount = mProvisioning.getAccountById(id);
      // A recipient with a known account is checked against its class-of-service setting; an
      // unknown id falls back to the global setting.
      return (userAccount != null && !mCosConfig.hideUserPresenceUpdates(userAccount.getCOS())) ||
             (userAccount == null && !mGlobalConfig.hideUserPresenceUpdates());
    }).collect(Collectors.toList());
    final Container event = new ContainerImpl();
    event.putString("type", "user_presence");
    event.putString("from", accountId);
    final Container presence = new ContainerImpl();
    // last_seen is only added when a time is given, which channelInactive does for the offline
    // case.
    if (now.hasValue()) {
      presence.putLong("last_seen", now.getValue());
    }
    presence.putString("type", presenceType);
    event.putContainer("presence", presence);
    for (final String user : usersToNotify) {
      // One ChatEvent per recipient, with this account as the sender and the same event body.
      mEventRouter.notifyEvent(
        new ChatEvent(
          Optional.of(accountId),
          user,
          1,
          18,
          false,
          event
        )
      );
    }
  }
}

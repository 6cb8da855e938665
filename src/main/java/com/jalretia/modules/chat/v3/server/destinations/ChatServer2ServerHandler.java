/*
 * Runs one WebSocket link between two chat servers that exchange JSON text frames. The link must
 * first pass a challenge and response. One side sends a fresh bcrypt salt, the other replies with
 * the LDAP password from ConfigAccessor hashed with that salt, and the first side checks the hash
 * and sends an ack. Until the peer is authenticated, any frame that is not an auth message closes
 * the channel. After that, frames are routed by "type": sync-control events go to the
 * SynchronizationListener, while events, requests, answers and internal-API messages are decoded
 * and handled as ActivityManager activities. The channel is kept in an atomic reference filled by
 * auth and sync messages, and deliver(Container), close(String) and the initial-info schedule all
 * need it.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.BCryptProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.Answer;
import com.jalretia.modules.chat.v3.api.Request;
import com.jalretia.modules.chat.v3.api.RequestRouter;
import com.jalretia.modules.chat.v3.internalApi.BadInternalRequestException;
import com.jalretia.modules.chat.v3.internalApi.InternalAnswer;
import com.jalretia.modules.chat.v3.internalApi.InternalMessageFactory;
import com.jalretia.modules.chat.v3.internalApi.InternalRequest;
import com.jalretia.modules.chat.v3.internalApi.InternalRequestRouter;
import com.jalretia.modules.chat.v3.internalApi.UnknownInternalApiException;
import com.jalretia.modules.chat.v3.server.ChatClusterStatus;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;

public class ChatServer2ServerHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> implements
    EventDeliver
{

  /**
   * Keys and values of the auth handshake: AUTH_ACTION holds AUTH_CHALLENGE, AUTH_RESPONSE or
   * AUTH_ACK; a challenge carries AUTH_SALT and a response carries AUTH_SECRET.
   */
  public static final  String                       AUTH_ACTION       = "auth_action";
  public static final  String                       AUTH_CHALLENGE    = "auth_challenge";
  public static final  String                       AUTH_RESPONSE     = "auth_response";
  public static final  String                       AUTH_ACK          = "auth_ack";
  /**
   * INITIAL_INFO, SYNC_COMPLETED and SYNC_INIT are internal-event body types that channelRead0
   * gives to the listener instead of the EventRouter.
   */
  public static final  String                       INITIAL_INFO      = "initial_info";
  public static final  String                       AUTH_SALT         = "salt";
  public static final  String                       AUTH_SECRET       = "secret";
  public static final  String                       SYNC_COMPLETED    = "sync_completed";
  public static final  String                       SYNC_INIT         = "sync_init";
  public static final  String                       VERSIONS          = "versions";
  /**
   * 5 * 60 * 1000 = 300000 ms, used as both the first delay and the period of the repeated
   * initial-info send.
   */
  private static final long                         INITIAL_INFO_TIME = 5 * 60 * 1000;
  private final        LocalServerDestinationImpl   mLocalServerDestination;
  private final        BCryptProvider               mBCryptProvider;
  private final        ConfigAccessor               mConfigAccessor;
  private final        RequestRouter                mRequestRouter;
  private final        InternalRequestRouter        mInternalRequestRouter;
  private final        InternalMessageFactory       mInternalMessageFactory;
  private final        EventRouter                  mEventRouter;
  private final        TeamReportManager            mTeamReportManager;
  private final        ActivityManager              mActivityManager;
  private final        LocalServerDestinationMetrics
                                                    mLocalServerDestinationMetrics;
  private final        Provisioning                 mProvisioning;
  private final        SynchronizationListener      mSynchronizationListener;
  /**
   * True when this side opened the connection; it decides which socket port port() shows, and lets
   * this side answer a challenge before it has authenticated the peer.
   */
  private final        boolean                      mIsClient;
  /**
   * Salt of the last challenge sent; an AUTH_RESPONSE is ignored while this is empty.
   */
  private volatile     Optional<String>             mSalt;
  /**
   * Set once the peer's AUTH_RESPONSE checks out; before that, every non-auth frame closes the
   * channel.
   */
  private final        AtomicBoolean                mAuthenticated;
  /**
   * True from sendAuthChallenge until a valid response arrives; while it is set, challenges from
   * the peer get no reply.
   */
  private final        AtomicBoolean                mWaitingAuthResponse;
  /**
   * Starts null and is filled by setChannel, either from auth and sync messages or by the owner;
   * sends without an explicit channel need it.
   */
  private              AtomicReference<Channel>     mChannel;
  /**
   * Comes from the constructor, or later from the from_server field of an INITIAL_INFO event.
   */
  private volatile     Optional<String>             mRemoteServerName;

  /**
   * Callbacks fired from channelRead0 as the handshake and version sync move on; each one receives
   * this handler so the listener can tell connections apart.
   */
  public interface SynchronizationListener
  {

    void selfAuthenticated(ChatServer2ServerHandler handler);

    void peerAuthenticated(ChatServer2ServerHandler handler);

    void updateVersions(ChatServer2ServerHandler handler, Container versions);

    void peerSynced(ChatServer2ServerHandler handler);

    void peerInitSync(ChatServer2ServerHandler serverHandler);
  }

  @Inject
  public ChatServer2ServerHandler(LocalServerDestinationImpl localServerDestination,
                                  BCryptProvider bCryptProvider,
                                  ConfigAccessor configAccessor,
                                  RequestRouter requestRouter,
                                  EventRouter eventRouter,
                                  TeamReportManager teamReportManager,
                                  ActivityManager activityManager,
                                  LocalServerDestinationMetrics localServerDestinationMetrics,
                                  InternalMessageFactory internalMessageFactory,
                                  InternalRequestRouter internalRequestRouter,
                                  @Assisted Provisioning provisioning,
                                  @Assisted SynchronizationListener listener,
                                  @Assisted Optional<String> remoteServerName,
                                  @Assisted boolean isClient)
  {
    mLocalServerDestination = localServerDestination;
    mBCryptProvider = bCryptProvider;
    mConfigAccessor = configAccessor;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
    mInternalMessageFactory = internalMessageFactory;
    mTeamReportManager  = teamReportManager;
    mActivityManager = activityManager;
    mLocalServerDestinationMetrics = localServerDestinationMetrics;
    mProvisioning = provisioning;
    mInternalRequestRouter = internalRequestRouter;
    mSynchronizationListener  = listener;
    mIsClient = isClient;
    mAuthenticated = new AtomicBoolean(false);
    mSalt = Optional.empty();
    mChannel = new AtomicReference<>(null);
    mRemoteServerName = remoteServerName;
    mWaitingAuthResponse = new AtomicBoolean(false);
  }

  /**
   * Returns this so the call can be chained after construction.
   */
  public ChatServer2ServerHandler setChannel(@Nonnull Channel channel)
  {
    mChannel.set(channel);
    return this;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext channelHandlerContext,
                              TextWebSocketFrame webSocketFrame)
  {
    try {
      mLocalServerDestinationMetrics.getPacketsReceived().increment();
      // Every frame must be JSON text; a parse failure lands in the outer catch.
      final Container request = ZEUtils.buildContainer(webSocketFrame.content().toString(CharsetUtil.UTF_8));
      if (ZELog.chat.isLogged(SeverityLevel.DEBUG)) {
        // auth responses carry a secret and are not dumped
        ZELog.chat.debug("Message from " + bestLogRepresentationForServerName() + ": " +
                         (request.has(AUTH_SECRET) ? "[auth response]" : request.toPrettyJsonString()));
      }
      // A rejected auth message breaks out of the switch and falls to the check below. If the peer
      // is unauthenticated, the channel is closed. If it is authenticated, the message has no
      // "type" and ends in the unsupported-request warning.
      if (request.has(AUTH_ACTION)) {
        switch (request.getString(AUTH_ACTION)) {
          case AUTH_CHALLENGE:
            if(!request.has(AUTH_SALT)) {
              break;
            }
            if (mWaitingAuthResponse.get()) {
              break;
            }
            // A server-side handler answers a challenge only after it has authenticated the peer
            // itself; a client answers at once.
            if (!mAuthenticated.get() && !mIsClient) {
              break;
            }
            // The channel is recorded before replying, so later deliver(Container) calls reach
            // this peer.
            setChannel(channelHandlerContext.channel());
            final String requestedSalt = request.getString(AUTH_SALT);
            // The reply is the LDAP password hashed with the peer's salt, so only the hash is
            // sent.
            final String secret = mBCryptProvider.hashpw(
              mConfigAccessor.getLdapPassword(),
              requestedSalt);
            final Container authResponse = new ContainerImpl();
            authResponse.putString(AUTH_ACTION, AUTH_RESPONSE);
            authResponse.putString(AUTH_SECRET, secret);
            deliver(channelHandlerContext.channel(), authResponse);
            return;
          case AUTH_RESPONSE:
            if (!request.has(AUTH_SECRET) || !mSalt.hasValue()) {
              break;
            }
            final String receivedSecret = request.getString(AUTH_SECRET);
            // checkpw confirms the hash matches the local LDAP password; checkSalt is then given
            // the salt this handler issued in sendAuthChallenge.
            if (!mBCryptProvider.checkpw(mConfigAccessor.getLdapPassword(), receivedSecret)) {
              break;
            }
            if (!mBCryptProvider.checkSalt(mSalt.get(), receivedSecret)) {
              break;
            }
            setChannel(channelHandlerContext.channel());
            // Both flags are updated before the ack and the listener call, so any frame that
            // follows is already treated as authenticated.
            mWaitingAuthResponse.set(false);
            mAuthenticated.set(true);
            final Container authAck = new ContainerImpl();
            authAck.putString(AUTH_ACTION, AUTH_ACK);
            deliver(channelHandlerContext.channel(), authAck);
            mSynchronizationListener.peerAuthenticated(this);
            return;
          // The ack is handled before the mAuthenticated check, since that flag records whether
          // the peer has proved itself, not whether this side has.
          case AUTH_ACK:
            mSynchronizationListener.selfAuthenticated(this);
            return;
        }
      }
      if (!mAuthenticated.get()) {
        close(channelHandlerContext.channel(), "Unable to authenticate remote host " +
                                       ZEUtils.getRemoteAddress(channelHandlerContext.channel()) + ": connection closed.");
        return;
      }
      // A missing "type" reads as "", matches no case and ends in the warning at the bottom.
      switch(request.optString("type", "")) {
        case "internal_event": {
          final Container body = request.getContainer("body");
          switch (body.optString("type", "")) {
            // INITIAL_INFO names the remote server. If this destination already has an open
            // connection to that name, this one is closed as a duplicate and the versions are not
            // passed on.
            case INITIAL_INFO:
              setChannel(channelHandlerContext.channel());
              mRemoteServerName = Optional.of(request.getString("from_server"));
              if (mLocalServerDestination.isConnectionOpen(mRemoteServerName.get())) {
                closeDuplicate();
                return;
              }
              mSynchronizationListener.updateVersions(this, body);
              return;
            case SYNC_COMPLETED:
              setChannel(channelHandlerContext.channel());
              mSynchronizationListener.peerSynced(this);
              return;
            case SYNC_INIT:
              mSynchronizationListener.peerInitSync(this);
              return;
          }
          // Any other internal-event body is decoded from the whole frame and routed as coming
          // from the remote server.
          mEventRouter.notifyInternalEventFromRemote(InternalChatEvent.decode(request));
          return;
        }
        // The remaining types are handed to ActivityManager; each handler catches its own failures
        // inside the activity.
        case "event":
          processEvent(request);
          return;
        case "request":
          processRequest(request);
          return;
        case "answer":
          processAnswer(request);
          return;
        case "internal_answer":
          processInternalAnswer(request);
          return;
        case "unknown_internal_api":
          processUnknownApiError(request);
          return;
        case "bad_internal_request":
          processBadInternalRequest(request);
          return;
        case "internal_request":
          processInternalRequest(request);
          return;
      }
      ZELog.chat.warn("Unsupported request from " + ZEUtils.getRemoteAddress(
        channelHandlerContext.channel()) + ":\n" + request.toJsonString());
    } catch (Exception e) {
      ZELog.chat.warn(ZEUtils.exceptionToString(e));
      mTeamReportManager.doReport(e);
    }
  }

  /**
   * Decodes a call to this server's internal API, runs it, and sends the encoded answer back over
   * the same link.
   */
  private void processInternalRequest(final Container request)
  {
    mActivityManager.addActivity(
      () -> {
        try {
          final InternalRequest internalRequest =
            mInternalMessageFactory.forTypeInternalRequest().decode(request);
          deliver(mInternalRequestRouter.processRequest(internalRequest).encode());
        } catch (UnknownInternalApiException e) {
          deliver(e.encode());
        } catch (ContainerDecoderException e) {
          deliver(new BadInternalRequestException(e.getMessage(),
                                                  mProvisioning.getLocalServer().getName(),
                                                  getRemoteServerName(),
                                                  request.optString("id", "")).encode());
        } catch (Exception e) {
          ZELog.chat.warn(ZEUtils.exceptionToString(e));
          mTeamReportManager.doReport(e);
        }
      },
      "Team Internal Request Activity");
  }

  /**
   * Decodes an error the peer returned for one of this server's internal requests and passes it to
   * the router; a decode failure is rethrown unchecked inside the activity.
   */
  private void processBadInternalRequest(final Container request)
  {
    mActivityManager.addActivity(
      () -> {
        try {
          final BadInternalRequestException badInternalRequestException =
            mInternalMessageFactory.forTypeBadInternalRequest().decode(request);
          mInternalRequestRouter.processError(badInternalRequestException);
        } catch (ContainerDecoderException e) {
          throw new RuntimeException(e);
        }
      },
      "Team Internal Error Activity");
  }

  /**
   * Same as processBadInternalRequest, but for an unknown-API error from the peer.
   */
  private void processUnknownApiError(final Container request)
  {
    mActivityManager.addActivity(() -> {
        try {
          final UnknownInternalApiException unknownInternalApiException =
            mInternalMessageFactory.forTypeUnknownInternalApi().decode(request);
          mInternalRequestRouter.processError(unknownInternalApiException);
        } catch (ContainerDecoderException e) {
          throw new RuntimeException(e);
        }
      },
      "Team Internal Error Activity");
  }

  /**
   * Reports a failure only when decoding succeeded, so the report always has the answer attached;
   * decode failures are only logged.
   */
  private void processInternalAnswer(final Container request) {
    mActivityManager.addActivity(
      () -> {
        InternalAnswer parsedAnswer = null;
        try {
          parsedAnswer = mInternalMessageFactory.forTypeInternalAnswer().decode(request);
          mInternalRequestRouter.processAnswer(parsedAnswer);
        } catch (Exception e) {
          ZELog.chat.warn(ZEUtils.exceptionToString(e));
          if (parsedAnswer != null) {
            mTeamReportManager.doReport(e, parsedAnswer);
          }
        }
      },
      "Team Internal Answer Activity");
  }

  /**
   * Unlike processInternalAnswer, a failure is reported even when decoding failed, in which case
   * the answer is null.
   */
  private void processAnswer(final Container request) {
    mActivityManager.addActivity(() -> {
      Answer parsedAnswer = null;
      try {
        parsedAnswer = Answer.decode(request);
        mRequestRouter.processAnswer(parsedAnswer);
      } catch (Exception e) {
        ZELog.chat.warn(ZEUtils.exceptionToString(e));
        mTeamReportManager.doReport(e, parsedAnswer);
      }
    },"Team Answer Activity");
  }

  /**
   * Runs a request the peer forwarded; a decode failure is reported with a null request.
   */
  private void processRequest(final Container request)
  {
    mActivityManager.addActivity(() -> {
      Request parsedRequest = null;
      try {
        parsedRequest = Request.decode(request);
        mRequestRouter.execRemoteRequest(parsedRequest);
      } catch (Exception e) {
        ZELog.chat.warn(ZEUtils.exceptionToString(e));
        mTeamReportManager.doReport(e, parsedRequest);
      }
    }, "Team Request Activity");
  }

  /**
   * Decodes a chat event and gives it to the EventRouter; failures are logged and reported with
   * whatever was decoded.
   */
  private void processEvent(final Container request)
  {
    mActivityManager.addActivity(() -> {
      ChatEvent parsedEvent = null;
      try {
        parsedEvent = ChatEvent.decode(request);
        mEventRouter.notifyEvent(parsedEvent);
      } catch (Exception e) {
        ZELog.chat.warn(ZEUtils.exceptionToString(e));
        mTeamReportManager.doReport(e, parsedEvent);
      }
    }, "Team Event Activity");
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
  {
    // A 404 during the WebSocket handshake is only logged; any other cause is also reported. The
    // context is closed in both cases.
    if (cause instanceof WebSocketHandshakeException && cause.getMessage().contains("404")) {
      ZELog.chat.warn(
        "Websocket handler not found in chat server 2 server connection (" + bestLogRepresentationForServerName() + ") most likely the service on the other side is either stopped or " +
        "starting");
    } else {
      ZELog.chat.warn(
        "Unexpected exception in chat server to server connection: (" +
        bestLogRepresentationForServerName() + ") " +
        ZEUtils.exceptionToString(cause));
      mTeamReportManager.doReport(cause);
    }
    ctx.close();
  }

  /**
   * Starts authentication from this side. The salt is stored before sending so the response can be
   * checked against it, and the channel must already be set or deliver throws.
   */
  public void sendAuthChallenge()
  {
    final Container container = new ContainerImpl();
    final String salt = mBCryptProvider.gensalt();
    mSalt = Optional.of(salt);
    container.putString(AUTH_ACTION, AUTH_CHALLENGE);
    container.putString(AUTH_SALT, salt);
    mWaitingAuthResponse.set(true);
    deliver(container);
  }

  /**
   * Static so it can close any channel; the message is logged once closing completes.
   */
  public static void close(Channel channel, final String message)
  {
    channel.close().addListener(new ChannelFutureListener()
    {
      @Override
      public void operationComplete(ChannelFuture channelFuture) throws Exception
      {
        ZELog.chat.warn(message);
      }
    });
  }

  /**
   * Does nothing when no channel has been set.
   */
  public void close(String message)
  {
    if (mChannel.get() != null) {
      close(
        mChannel.get(),
        "Connection to " + bestLogRepresentationForServerName() + " closed: " + message);
    }
  }

  /**
   * Sends on an explicit channel, so it works before mChannel is set; the result of each write
   * updates the sent or failure counter.
   */
  public void deliver(final Channel c, final Container data)
  {
    // A message holding a secret is logged as a placeholder.
    ZELog.chat.debug("Sending to " + bestLogRepresentationForServerName() + ": " +
                     (data.has(AUTH_SECRET) ? "[auth response]" : data.toPrettyJsonString()));
    c.writeAndFlush(new TextWebSocketFrame(data.toJsonString())).addListener(
      new ChannelFutureListener()
      {
        @Override
        public void operationComplete(ChannelFuture channelFuture) throws Exception
        {
          if (!channelFuture.isSuccess()) {
            mLocalServerDestinationMetrics.getSendFailure().increment();
            ZELog.chat.warn(
              "Deliver unsuccessful to " + bestLogRepresentationForServerName());
            if (ZELog.chat.isLogged(SeverityLevel.DEBUG)) {
              ZELog.chat.debug("Deliver unsuccessful " + ZEUtils.exceptionToString(channelFuture.cause()));
            }
          } else {
            mLocalServerDestinationMetrics.getPacketsSent().increment();
          }
        }
      });
  }

  /**
   * Throws UnsupportedOperationException while no channel is set, for example before any handshake
   * message has arrived.
   */
  public void deliver(Container data)
  {
    if (mChannel.get() != null) {
      deliver(
        mChannel.get(),
        data);
    } else {
      throw new UnsupportedOperationException("Connection not available " + bestLogRepresentationForServerName());
    }
  }

  /**
   * Writes "type" into the caller's container, then wraps it with the local server name and the
   * given API range before sending it over this link.
   */
  @Override
  public void deliverInternalEvent(final String type,
                                   final int minApiVersion,
                                   final int maxApiVersion,
                                   final Container event)
  {
    event.putString("type", type);
    final InternalChatEvent internalChatEvent = new InternalChatEvent(
      mProvisioning.getLocalServer().getName(),
      minApiVersion,
      maxApiVersion,
      event);
    deliver(internalChatEvent.encode());
  }

  /**
   * Sends this server's version dump under "versions" as an INITIAL_INFO event with API range 1 to
   * 18; the peer's channelRead0 hands the body to updateVersions.
   */
  public void sendInitialInfo(ChatClusterStatus chatClusterStatus)
  {
    final Container versions = new ContainerImpl();
    versions.putContainer(VERSIONS, chatClusterStatus.dumpVersions());
    deliverInternalEvent(INITIAL_INFO, 1, 18, versions);
  }

  public String getRemoteServerName()
  {
    return mRemoteServerName.get();
  }

  /**
   * Name and channel give "srv [port]", name alone gives "srv [??]", channel alone gives the
   * remote address with the port, and neither gives a fixed placeholder.
   */
  public String bestLogRepresentationForServerName()
  {
    if (mRemoteServerName.hasValue() && mChannel.get() != null) {
      return mRemoteServerName.get() + " [" + port() + "]";
    } else if (mRemoteServerName.hasValue()) {
      return mRemoteServerName.get() + " [??]";
    } else if (mChannel.get() != null) {
      return ZEUtils.getRemoteAddress(mChannel.get()) + " [" + port() + "]";
    } else {
      return "Unknown host(socket not yet initialized)";
    }
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception
  {
    super.channelUnregistered(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception
  {
    super.channelInactive(ctx);
  }

  /**
   * Starts the repeated send only when no task is given and a channel exists; otherwise it returns
   * the given task, which may be null. The runnable runs on the channel's event loop, and a failed
   * send closes the link.
   */
  public ScheduledFuture scheduleSendInitialInfo(final ScheduledFuture task,
                                                 final ChatClusterStatus chatClusterStatus)
  {
    if (task == null && mChannel.get() != null) {
      return mChannel.get().eventLoop().scheduleAtFixedRate(
        new Runnable()
        {
          @Override
          public void run()
          {
            try {
              sendInitialInfo(chatClusterStatus);
            } catch (Exception ex) {
              ZELog.chat.err(ZEUtils.exceptionToString(ex));
              close(ex.getMessage());
            }
          }
        },
        INITIAL_INFO_TIME,
        INITIAL_INFO_TIME,
        TimeUnit.MILLISECONDS);
    }
    return task;
  }

  @VisibleForTesting
  public Channel getChannel()
  {
    return mChannel.get();
  }

  @VisibleForTesting
  public void setSalt(Optional<String> salt)
  {
    mSalt = salt;
  }

  @VisibleForTesting
  public void setAuthenticated(boolean isAuthenticated)
  {
    mAuthenticated.set(isAuthenticated);
  }

  /**
   * Sends a WebSocket close frame with status 1000 (normal closure) and the reason, then closes
   * the channel when the write finishes; it needs mChannel set.
   */
  public void closeDuplicate()
  {
    final String message = "Closing duplicated mutual connection with server " + bestLogRepresentationForServerName();
    ZELog.chat.info(message);
    mChannel.get().writeAndFlush(new CloseWebSocketFrame(1000, message))
            .addListener(new GenericFutureListener<Future<? super Void>>() {
              @Override
              public void operationComplete(Future<? super Void> future) throws Exception
              {
                mChannel.get().close();
              }
            });
  }

  /**
   * A client returns its local port and a server returns its peer's port, so both ends of one link
   * log the same client socket port. It returns -1 with no channel and falls back to hashCode()
   * for an address that is not IP.
   */
  public int port()
  {
    if(mChannel.get() == null) {
      return -1;
    }
    if(!(mChannel.get().localAddress() instanceof InetSocketAddress)) {
      return hashCode();
    }
    if(mIsClient) {
      return ((InetSocketAddress)mChannel.get().localAddress()).getPort();
    } else {
      return ((InetSocketAddress)mChannel.get().remoteAddress()).getPort();
    }
  }
}

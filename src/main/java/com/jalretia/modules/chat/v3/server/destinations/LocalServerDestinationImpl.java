/*
 * Keeps one WebSocket connection per remote mailbox server for server-to-server chat traffic, in a
 * concurrent map keyed by remote server name. start() registers this class as the server-side
 * initializer for the chat WebSocket path and schedules a periodic sweep that dials out to every
 * other mailbox server not yet mapped. Outgoing channels (createClientPipeline) and incoming
 * channels (initChannel) each get a handler from the factory, whose listener callbacks drive
 * authentication, version exchange and room sync. A handler enters the map only when its peer
 * reports synced and registerLocalDestination picks it over any duplicate, and a close listener
 * removes it again. deliver and deliverToAll route packets through mapped handlers, and stop
 * cancels the sweep and closes every mapped handler.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.activities.ActivityTimer;
import com.tordara.jalretia.lib.future.Future;
import com.tordara.jalretia.lib.future.Promise;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;
import com.jalretia.modules.chat.v3.server.ChatClusterStatus;
import com.jalretia.modules.chat.v3.server.ChatServer2ServerHandlerFactory;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.core.services.NettyService;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleUserEventChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.ConnectException;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

@Singleton
public class LocalServerDestinationImpl extends ChannelInitializer<Channel> implements Service, LocalServerDestination {

  /**
   * Pattern given to the HTTP server registry in start() and stop(); the trailing ".*" also
   * matches paths that only begin with the chat path.
   */
  public static final String WEBSOCKET_REGEX = "/zx/ws-chat-server.*";
  /**
   * Exact path used both in the client handshake URI and by the server-side protocol handler,
   * which also accepts paths starting with it.
   */
  public static final String WEBSOCKET_PATH = "/zx/ws-chat-server";
  /**
   * Seconds without inbound data before the ReadTimeoutHandler added to each chat pipeline fires a
   * timeout.
   */
  private static final long sReadTimeout = 300L; // 5 minutes
  private static final long sWriteTimeout = 120L; // 2 minutes
  /**
   * Zero means the first sweep runs as soon as start() schedules it.
   */
  private static final long START_CHAT_SERVER_2_SERVER_CONNECTIONS_DELAY = 0L; // ms
  private static final long START_CHAT_SERVER_2_SERVER_CONNECTIONS_PERIOD = Duration.ofSeconds(60L).toMillis(); // ms
  /**
   * 10,000 ms range; start() adds a random offset between -5,000 and +4,999 ms to the 60,000 ms
   * period, so each node sweeps every 55,000 to 64,999 ms.
   */
  private static final int CHAT_SERVER_2_SERVER_CONNECTIONS_RANDOM_RANGE = (int) Duration.ofSeconds(10L).toMillis();
  private final ActivityManager        mActivityManager;
  private final Provisioning mProvisioning;
  /**
   * Remote server name to the handler chosen for it; only handlers that reached peerSynced and won
   * registerLocalDestination are stored, and event-loop threads and the sweep activity read it
   * concurrently.
   */
  private final Map<String, ChatServer2ServerHandler> mDestinations;
  private final ZimbraSSLContextProvider    mZimbraSSLContextProvider;
  private final NettyService mNettyService;
  private final ChatServer2ServerHandlerFactory      mChatServer2ServerWebSocketFactory;
  private final ChatClusterStatus                    mChatClusterStatus;
  private final HttpServerService                    mHttpServerService;
  private final ClusterResolver                      mClusterResolver;
	private final LocalServerDestinationMetrics mLocalServerDestinationMetrics;
  /**
   * Null until start() runs, which is why stop() checks it before cancelling.
   */
  private       ActivityTimer                        mServer2ServerConnectionsTimer;

  /**
   * 16 << 20 is 16,777,216 bytes, the largest WebSocket frame accepted by both the client and the
   * server handshake handlers.
   */
  private static final int sMaxFrameSize = 16 << 20;; // 16MB

  @Inject
  public LocalServerDestinationImpl(
    final ActivityManager activityManager,
    final Provisioning provisioning,
    final ZimbraSSLContextProvider zimbraSSLContextProvider,
    final NettyService nettyService,
    final ChatServer2ServerHandlerFactory chatServer2ServerWebSocketFactory,
    final HttpServerService httpServerService,
    final ChatClusterStatus chatClusterStatus,
    final ClusterResolver clusterResolver,
		LocalServerDestinationMetrics localServerDestinationMetrics
  ) {
    mActivityManager = activityManager;
    mProvisioning = provisioning;
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
    mNettyService = nettyService;
    mChatServer2ServerWebSocketFactory = chatServer2ServerWebSocketFactory;
    mChatClusterStatus = chatClusterStatus;
    mHttpServerService = httpServerService;
    mClusterResolver = clusterResolver;
	  mLocalServerDestinationMetrics = localServerDestinationMetrics;
	  // A ConcurrentHashMap gives the atomic putIfAbsent, replace(key, old, new) and remove(key,
	  // value) calls the registration logic depends on.
	  mDestinations = new ConcurrentHashMap<>();
    mServer2ServerConnectionsTimer = null;
  }

  /**
   * Dials the remote host on port 8743 with TLS and returns a promise that the handler callbacks
   * complete, not the connect outcome; a failed connect is only logged and does not complete the
   * promise, and start() ignores the returned future.
   */
  private Future<Void, Exception> connect(String serverName, String serverHostname) {
    final SSLContext sslContext = mZimbraSSLContextProvider.get();
    final SSLEngine sslEngine  = sslContext.createSSLEngine();
    // Client mode makes this engine start the TLS handshake as the dialing side.
    sslEngine.setUseClientMode(true);
    final Bootstrap bootstrap = new Bootstrap();
    final Promise<Void, Exception> authenticationPromise = new Promise<>(Exception.class);

    bootstrap.group(mNettyService.getAsyncEventLoopGroup()).channel(NioSocketChannel.class)
      .handler( new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel channel) throws Exception {
          createClientPipeline(serverName, serverHostname, channel, sslEngine, authenticationPromise);
        }
      })
      .connect(serverHostname, 8743)
      .addListener((ChannelFutureListener) channelFuture -> {
        if (!channelFuture.isSuccess()) {
          final Throwable exception = channelFuture.cause();
          // Connection refusals get a one-line warning; any other cause is logged with its full
          // trace.
          if (exception instanceof ConnectException) {
            ZELog.chat.warn("Unable to connect to chat server " + serverHostname);
          } else {
            ZELog.chat.warn(ZEUtils.exceptionToString(exception));
          }
        }
      });
    return authenticationPromise;
  }

  @VisibleForTesting
  public void createClientPipeline(final String serverName, final String serverHostname, final Channel channel, final @Nullable SSLEngine sslEngine, Promise<Void, Exception> authenticationPromise) throws Exception {
    String websocketProtocol = "ws://";
    if (sslEngine != null) {
      websocketProtocol = "wss://";
      channel.pipeline()
        .addLast("ssl", new SslHandler(sslEngine));
    }

    // The aggregator, capped at 262,144 bytes, joins the handshake HTTP response into one full
    // message for the handshaker.
    channel.pipeline()
      .addLast("http-codec", new HttpClientCodec())
      .addLast("http-aggregator", new HttpObjectAggregator(262_144))
    ;
    // No subprotocol, extensions allowed, no extra headers, and the shared 16 MB frame limit.
    final WebSocketClientHandshaker webSocketHandshaker = WebSocketClientHandshakerFactory.newHandshaker(
      URI.create(websocketProtocol + serverHostname + ":" + (sslEngine == null? 8742:8743) + WEBSOCKET_PATH),
      WebSocketVersion.V13,
      null,
      true,
      new DefaultHttpHeaders(),
      sMaxFrameSize
    );
    // Close frames are handled by this protocol handler, and pong frames are passed on down the
    // pipeline rather than dropped.
    final WebSocketClientProtocolHandler websocketHandshakeHandler = new WebSocketClientProtocolHandler(webSocketHandshaker, true, false);
    channel.pipeline().addLast("websocket-handler", websocketHandshakeHandler);

    // The outgoing side passes the expected remote name and true, where the incoming side in
    // initChannel passes an empty Optional and false.
    final ChatServer2ServerHandler channelHandler = mChatServer2ServerWebSocketFactory.create(
      mProvisioning,
      new ChatServer2ServerHandler.SynchronizationListener() {

        // Last retry task returned by scheduleSendInitialInfo for this connection; passed back in
        // when rescheduling and cancelled once a version update returns a value.
        ScheduledFuture checkCompatibleTask = null;

        @Override
        public void selfAuthenticated(ChatServer2ServerHandler chatServer2ServerHandler) {
          try {
            chatServer2ServerHandler.sendAuthChallenge();
          } catch (Exception exception) {
            ZELog.chat.warn(ZEUtils.exceptionToString(exception));
          }
        }

        @Override
        public void updateVersions(ChatServer2ServerHandler chatServer2ServerHandler, Container version) {
          // When update returns a value, any pending retry is cancelled and rooms are synced from
          // the local server name; otherwise the authentication promise is still completed and
          // initial info is rescheduled.
          if (mChatClusterStatus.update(chatServer2ServerHandler.getRemoteServerName(), version).hasValue()){
            if(checkCompatibleTask != null){
              checkCompatibleTask.cancel(true);
            }
            mClusterResolver.syncRooms(mProvisioning.getLocalServer().getName(), chatServer2ServerHandler);
          } else {
            // Either this path or peerSynced may complete the promise first, so both check isDone
            // and complete it at most once.
            if(!authenticationPromise.isDone()) {
              authenticationPromise.setSuccess(null);
            }
            checkCompatibleTask = chatServer2ServerHandler.scheduleSendInitialInfo(checkCompatibleTask, mChatClusterStatus);
          }
        }

        @Override
        public void peerAuthenticated(ChatServer2ServerHandler chatServer2ServerHandler) {
          try {
            chatServer2ServerHandler.sendInitialInfo(mChatClusterStatus);
          } catch (Exception exception) {
            ZELog.chat.warn(ZEUtils.exceptionToString(exception));
          }
        }

        @Override
        public void peerSynced(ChatServer2ServerHandler chatServer2ServerHandler) {
          if(!authenticationPromise.isDone()) {
            authenticationPromise.setSuccess(null);
          }
          // Only a handler that won registration gets the close listener; a losing one was closed
          // by closeDuplicate and never entered the map.
          if(registerLocalDestination(chatServer2ServerHandler)) {
            handleCloseFuture(channel, chatServer2ServerHandler);
          }
        }

        @Override
        public void peerInitSync(ChatServer2ServerHandler chatServer2ServerHandler) {
          mClusterResolver.resetServer(chatServer2ServerHandler.getRemoteServerName());
        }

      },
      Optional.of(serverName),
      true
      );

    // The remaining setup runs as a task on the channel's own event loop, appending the chat
    // handler after the WebSocket handler so frames pass the protocol handler first.
    channel.eventLoop().execute(new Runnable() {
      @Override
      public void run() {
        channel.pipeline()
          .addLast("chat-server2server", channelHandler);

        // Pings every 150 seconds after a 150-second delay; the close listener below cancels it so
        // the task ends with the channel.
        final ScheduledFuture<?> pingLoop = channel.eventLoop().scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            channel.writeAndFlush(new PingWebSocketFrame());
          }
        }, 150L, 150L, TimeUnit.SECONDS);
        channel.closeFuture().addListener(new ChannelFutureListener() {
          @Override
          public void operationComplete(
            ChannelFuture channelFuture
          ) throws Exception {
            pingLoop.cancel(true);
          }
        });

        // Timeout handlers go last, after the chat handler.
        channel.pipeline().addLast(new ReadTimeoutHandler(
          sReadTimeout, TimeUnit.SECONDS));
        channel.pipeline().addLast(new WriteTimeoutHandler(
          sWriteTimeout, TimeUnit.SECONDS));
      }
    });
  }

  /**
   * Unregisters this exact handler when the channel closes; callers ignore the returned channel.
   */
  private Channel handleCloseFuture(final Channel channel, ChatServer2ServerHandler chatServer2ServerHandler) {
    channel.closeFuture().addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(
        ChannelFuture channelFuture
      ) throws Exception {
        // remove(key, value) inside unregister means a handler that has since been replaced cannot
        // evict its replacement when its own channel closes.
        unregisterLocalDestination(chatServer2ServerHandler.getRemoteServerName(), chatServer2ServerHandler);
      }
    });
    return channel;
  }

  @Override
  public void initChannel(Channel channel) throws Exception {
    channel.pipeline()
      .addLast("websocket-handler", new WebSocketServerProtocolHandler(WEBSOCKET_PATH, null, true, sMaxFrameSize, false, true, false))
    ;
    // The chat handler, ping loop and timeouts are added only after the HandshakeComplete user
    // event, so a channel that never finishes the handshake gets none of them.
    channel.pipeline().addLast(new SimpleUserEventChannelHandler<WebSocketServerProtocolHandler.HandshakeComplete>() {
      @Override
      protected void eventReceived(
        final ChannelHandlerContext channelHandlerContext,
        final WebSocketServerProtocolHandler.HandshakeComplete handshakeComplete
      ) throws Exception {
        final ChatServer2ServerHandler channelHandler = mChatServer2ServerWebSocketFactory.create(
          mProvisioning,
          new ChatServer2ServerHandler.SynchronizationListener() {

            ScheduledFuture checkCompatibleTask = null;

            @Override
            public void selfAuthenticated(ChatServer2ServerHandler chatServer2ServerHandler) {
              try {
                chatServer2ServerHandler.sendInitialInfo(mChatClusterStatus);
              } catch (Exception exception) {
                ZELog.chat.warn(ZEUtils.exceptionToString(exception));
              }
            }

            @Override
            public void peerAuthenticated(ChatServer2ServerHandler chatServer2ServerHandler) {
            }

            @Override
            public void updateVersions(ChatServer2ServerHandler chatServer2ServerHandler, Container version) {
              if(mChatClusterStatus.update(chatServer2ServerHandler.getRemoteServerName(), version).hasValue()){
                if(checkCompatibleTask != null){
                  checkCompatibleTask.cancel(true);
                }
                mClusterResolver.syncRooms(mProvisioning.getLocalServer().getName(), chatServer2ServerHandler);
              } else {
                // No promise exists on the accepting side, so a missing value only reschedules
                // initial info.
                checkCompatibleTask = chatServer2ServerHandler.scheduleSendInitialInfo(checkCompatibleTask, mChatClusterStatus);
              }
            }

            @Override
            public void peerSynced(ChatServer2ServerHandler chatServer2ServerHandler) {
              if(registerLocalDestination(chatServer2ServerHandler)) {
                handleCloseFuture(channelHandlerContext.channel(), chatServer2ServerHandler);
              }
            }

            @Override
            public void peerInitSync(ChatServer2ServerHandler chatServer2ServerHandler) {
              mClusterResolver.resetServer(chatServer2ServerHandler.getRemoteServerName());
            }
          },
          Optional.empty(),
          false
        );

        channelHandlerContext.channel().pipeline().addLast("chat-server2server", channelHandler);

        // The accepting side pings first after 150 seconds and then every 60 seconds, more often
        // than the dialing side's 150-second period.
        final ScheduledFuture<?> pingLoop = channelHandlerContext.channel().eventLoop().scheduleAtFixedRate(new Runnable() {
          @Override
          public void run() {
            try {
              channelHandlerContext.channel().writeAndFlush(new PingWebSocketFrame());
            } catch (Exception exception) {
              ZELog.chat.warn(ZEUtils.exceptionToString(exception));
            }
          }
        }, 150L, 60L, TimeUnit.SECONDS);
        channelHandlerContext.channel().closeFuture().addListener(new ChannelFutureListener() {
        @Override
        public void operationComplete(
          ChannelFuture channelFuture
        ) throws Exception {
          pingLoop.cancel(true);
        }
        });

        // Here channel is the outer initChannel parameter, the same channel the context belongs
        // to.
        channel.pipeline().addLast(new ReadTimeoutHandler(
          sReadTimeout, TimeUnit.SECONDS));
        channel.pipeline().addLast(new WriteTimeoutHandler(
          sWriteTimeout, TimeUnit.SECONDS));
        // Queued on the event loop after the handler is in the pipeline; the accepting side binds
        // the channel and issues the first auth challenge.
        channelHandlerContext.channel().eventLoop().execute(new Runnable() {
          @Override
          public void run() {
            try {
              channelHandler.setChannel(channelHandlerContext.channel())
                .sendAuthChallenge();
            } catch (Exception exception) {
              ZELog.chat.warn(ZEUtils.exceptionToString(exception));
            }
          }
        });
      }
    });
  }

  @Override
  public void deliver(final String serverName, final Container packet) throws ServiceUnavailableException {
    final ChatServer2ServerHandler localDestination = mDestinations.get(serverName);
    if(localDestination == null) {
	    mLocalServerDestinationMetrics.getSendFailure().increment();
      throw new ServiceUnavailableException(serverName);
    }
    localDestination.deliver(packet);
  }

  /**
   * Retry loop that returns true only when newHandler ends up mapped. Rules: empty slot takes it;
   * an existing handler whose port() is lower or equal keeps the slot and the new one is closed;
   * otherwise the new one replaces it. With current port 8743 and new port 45000, the new handler
   * is closed; with current 45000 and new 8743, it takes over.
   */
  public boolean registerLocalDestination(ChatServer2ServerHandler newHandler) {
    ZELog.chat.info("Registering connection to " + newHandler.bestLogRepresentationForServerName());
    while(true) {
      final ChatServer2ServerHandler currentHandler = mDestinations.get(newHandler.getRemoteServerName());
      if(currentHandler == null) {
        if(mDestinations.putIfAbsent(newHandler.getRemoteServerName(), newHandler) == null) {
          return true;
        }
        // Another thread mapped a handler between get and putIfAbsent, so the loop reads the map
        // again.
        continue;
      }
      // A tie keeps the handler already registered.
      if(currentHandler.port() <= newHandler.port()) {
        newHandler.closeDuplicate();
        return false;
      }
      // The replace is conditional, so a handler replaced concurrently is never evicted by mistake.
      if(mDestinations.replace(newHandler.getRemoteServerName(), currentHandler, newHandler)) {
        // At this point the previous handler is no longer mapped so the connection close routine will work fine
        currentHandler.closeDuplicate();
        return true;
      }
    }
  }

  /**
   * Removes the entry only if it is still mapped to oldHandler, and only then drops its cluster
   * status and logs.
   */
  public void unregisterLocalDestination(String serverName, ChatServer2ServerHandler oldHandler) {
    if(mDestinations.remove(serverName, oldHandler)) {
      mChatClusterStatus.remove(serverName);
      ZELog.chat.info("Unregistering connection to " + oldHandler.bestLogRepresentationForServerName());
    }
  }

  /**
   * True only for mapped handlers, so a connection still handshaking or authenticating counts as
   * closed and the next sweep dials again.
   */
  public boolean isConnectionOpen(String serverName) {
    return mDestinations.containsKey(serverName);
  }

  @Override
  public void start() throws Service.ServiceStartException {
    mHttpServerService.register(WEBSOCKET_REGEX, this);
    mServer2ServerConnectionsTimer = mActivityManager.scheduleActivityAtFixedRate(
      new Runnable() {
        @Override
        public void run() {
          final String myServerName = mProvisioning.getLocalServer().getName();
          for( Server remoteServer : mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX) ) {
            // Skips this server itself and any server already mapped.
            if( !myServerName.equals(remoteServer.getName())  && !isConnectionOpen(remoteServer.getName()) ) {
              ZELog.chat.debug( myServerName + " connecting to " + remoteServer.getName());
              connect(remoteServer.getName(), remoteServer.getServerHostname());
            }
          }
        }
      },
      START_CHAT_SERVER_2_SERVER_CONNECTIONS_DELAY,
      START_CHAT_SERVER_2_SERVER_CONNECTIONS_PERIOD
        + new Random().nextInt(CHAT_SERVER_2_SERVER_CONNECTIONS_RANDOM_RANGE) - (CHAT_SERVER_2_SERVER_CONNECTIONS_RANDOM_RANGE / 2),
      "Local Server Destination Start Scheduled Activity At Fixed Rate"
    );
	  mLocalServerDestinationMetrics.register();
  }

  @Override
  public void stop() {
    // Cancels the sweep first so no new outgoing connections start while handlers are closed.
    if( mServer2ServerConnectionsTimer != null ) {
      mServer2ServerConnectionsTimer.cancel();
    }
    mHttpServerService.unregister(WEBSOCKET_REGEX);
    // The map's key view tolerates removal during iteration; each handler is removed before
    // closing, and exceptions are swallowed per entry so the rest still close.
    for (String remoteServer : mDestinations.keySet()) {
      try {
      final ChatServer2ServerHandler handler = mDestinations.remove(remoteServer);
      if( handler != null ) {
        handler.close("Service stop");
      }
      } catch( Exception exception ){/*Forced activity: exception from close method are just safe to ignore*/}
    }
	  // Counters leave the registry last.
	  mLocalServerDestinationMetrics.unregister();
  }

  @VisibleForTesting
  public Map<String, ChatServer2ServerHandler> dumpDestinations() {
    return Collections.unmodifiableMap(mDestinations);
  }

  @VisibleForTesting
  public ChatServer2ServerHandler getLocalDestination(String serverName) {
    return  mDestinations.get(serverName);
  }

  @Override
  public void exceptionCaught(
    ChannelHandlerContext ctx, Throwable cause
  ) throws Exception {
    ZELog.chat.err("LocalServerDestination pipeline caught an exception: " + ZEUtils.exceptionToString(cause));
    ctx.channel().close();
  }

  @Override
  public void deliver(Container encoded) throws ServiceUnavailableException {
    deliver(encoded.getString("to_server"), encoded);
  }

  @Override
  public void deliverToAll(Container encoded) {
    for(final ChatServer2ServerHandler localDestination : mDestinations.values()) {
      localDestination.deliver(encoded);
    }
  }

  @Override
  public boolean isFullySynced() {
    return (mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX).size() - 1) == mDestinations.size();
  }
}

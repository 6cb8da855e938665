/*
 * Maintains one WebSocket client connection to a VideoServer over Netty, sending containers as
 * JSON text frames and handing each received text frame to a VideoServerMessagingHandler.
 * connect() builds the pipeline (optional TLS, HTTP codec, compression, frame aggregation, then
 * the four inner handlers) and sends the upgrade request. The inner HTTP handler then finishes the
 * handshake, stores the channel and completes the promise that connect() returned. send() and
 * close() work only after that, because they need the stored channel to be present and active.
 * closeFuture() signals the end of the connection, whether the TCP connect failed or the channel
 * closed later.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.SSLCipher;
import com.jalretia.modules.core.services.NettyService;
import com.zimbra.common.util.CharsetUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslHandler;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.openzal.zal.Utils;

public class VideoServerConnection
{
  private final URI mVideoServerURI;
  private final VideoServerMessagingHandler mVideoServerMessagingHandler;
  private final ZimbraSSLContextProvider mZimbraSSLContextProvider;
  private final SSLCipher mSSLCipher;
  private final NettyService mNettyService;
  /**
   * Empty until the upgrade response is accepted, so send and close throw before the WebSocket is
   * ready.
   */
  private       Optional<Channel> mChannel;
  /**
   * Created in the connect listener once TCP is up; the HTTP handler reads it to finish the
   * handshake on that channel.
   */
  private       WebSocketClientHandshaker mWebSocketClientHandshaker;
  /**
   * Returned by connect and settled by whichever comes first: a failed TCP connect, a failed
   * upgrade write, the 101 response, an unexpected response or an exception reaching the HTTP
   * handler. Later attempts to complete it have no effect.
   */
  private final CompletableFuture<Void> mConnectPromise;
  /**
   * Completes normally, never exceptionally, when the TCP connect fails or when an established
   * channel closes, including closes done by close() and by the inner handlers.
   */
  private final CompletableFuture<Void> mCloseFuture;

  @Inject
  public VideoServerConnection(
      @Assisted
      URI videoServerURI,
      @Assisted
      VideoServerMessagingHandler videoServerMessagingHandler,
      ZimbraSSLContextProvider zimbraSSLContextProvider,
      SSLCipher sslCipher,
      NettyService nettyService
  )
  {
    mVideoServerURI = videoServerURI;
    mVideoServerMessagingHandler = videoServerMessagingHandler;
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
    mSSLCipher = sslCipher;
    mNettyService = nettyService;
    mChannel = Optional.empty();
    mConnectPromise = new CompletableFuture<>();
    mCloseFuture = new CompletableFuture<>();
  }

  /**
   * Wraps an already open channel and appends only the four inner handlers, with no TLS or HTTP
   * stages. mChannel is set at once instead of after a handshake.
   */
  @VisibleForTesting
  public VideoServerConnection(
      URI videoServerURI,
      VideoServerMessagingHandler videoServerMessagingHandler,
      ZimbraSSLContextProvider zimbraSSLContextProvider,
      SSLCipher sslCipher,
      NettyService nettyService,
      Channel channel
  )
  {
    mVideoServerURI = videoServerURI;
    mVideoServerMessagingHandler = videoServerMessagingHandler;
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
    mSSLCipher = sslCipher;
    mNettyService = nettyService;
    mChannel = Optional.empty();
    mConnectPromise = new CompletableFuture<>();
    mCloseFuture = new CompletableFuture<>();
    mChannel = Optional.of(channel);
    channel.pipeline().addLast(
        new VideoServerNettyHttpHandler(),
        new VideoServerNettyPingWebsocketFrameHandler(),
        new VideoServerNettyTextWebsocketFrameHandler(),
        new VideoServerNettyCloseWebsocketFrameHandler()
    );
  }

  /**
   * The pretty JSON form goes only to the debug log; the wire carries the compact form, one
   * container per text frame.
   */
  public void send(Container request)
  {
    if(!mChannel.hasValue()) {
      throw new RuntimeException("Channel is not initialized");
    }
    if(!mChannel.get().isActive()) {
      throw new RuntimeException("Connection was already closed");
    }
    ZELog.chat.debug("Sending to VideoServer: " + request.toPrettyJsonString());
    mChannel.get().writeAndFlush(new TextWebSocketFrame(request.toJsonString()));
  }

  public CompletionStage<Void> close()
  {
    if(!mChannel.hasValue()) {
      throw new RuntimeException("Channel is not initialized");
    }
    if(!mChannel.get().isActive()) {
      throw new RuntimeException("Connection was already closed");
    }
    // A fresh future per call turns Netty's close result into a CompletionStage; the same close
    // also fires the listener set in connect, so closeFuture completes too.
    CompletableFuture<Void> closePromise = new CompletableFuture<>();
    mChannel.get().close().addListener(future -> {
        if(future.isSuccess()) {
          closePromise.complete(null);
        } else {
          closePromise.completeExceptionally(future.cause());
        }
    });
    return closePromise;
  }

  public CompletionStage<Void> connect()
  {
    // The scheme is compared case-insensitively, so "WSS" also enables TLS; any other scheme, "ws"
    // included, gets a plain TCP pipeline.
    boolean ssl = "wss".equalsIgnoreCase(mVideoServerURI.getScheme());
    final SSLEngine engine;
    if(ssl) {
      final SSLContext sslContext= mZimbraSSLContextProvider.get();
      engine = sslContext.createSSLEngine();
      engine.setUseClientMode(true);

      // The engine is built once per connect call and captured by initChannel below, with the
      // cipher choice applied before any TLS handshake.
      mSSLCipher.setCiphers(sslContext, engine);
    } else {
      engine = null;
    }
    // Connect attempts time out after 10 seconds, passed to Netty as 10000 ms.
    Bootstrap bootstrap = new Bootstrap();
    bootstrap.group(mNettyService.getAsyncEventLoopGroup())
        .channel(NioSocketChannel.class)
        .handler(new ChannelInitializer<SocketChannel>()
        {
          @Override
          protected void initChannel(SocketChannel ch)
          {
            ChannelPipeline p = ch.pipeline();
            if(engine != null) {
              p.addLast(new SslHandler(engine));
            }
            // The HTTP aggregator turns the upgrade response into the FullHttpResponse that the
            // HTTP handler expects, with its body capped at 1024 bytes. The frame aggregator joins
            // continuation frames up to 1048576 bytes (1 MiB), so the text handler gets whole
            // messages.
            p.addLast(
                new HttpClientCodec(),
                new HttpObjectAggregator(1024),
                WebSocketClientCompressionHandler.INSTANCE,
                new WebSocketFrameAggregator(1048576),
                new VideoServerNettyHttpHandler(),
                new VideoServerNettyPingWebsocketFrameHandler(),
                new VideoServerNettyTextWebsocketFrameHandler(),
                new VideoServerNettyCloseWebsocketFrameHandler()
            );
          }
        })
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) Duration.ofSeconds(10).toMillis());

    ZELog.chat.debug("Trying to connect to " + mVideoServerURI);

    // The port is used as written in the URI; java.net.URI returns -1 when none is given, and no
    // ws or wss default is filled in here.
    bootstrap.connect(mVideoServerURI.getHost(), mVideoServerURI.getPort()).addListener((ChannelFutureListener) connectFuture -> {
      if(!connectFuture.isSuccess()) {
        // A TCP failure settles both futures: the connect promise fails with the cause wrapped,
        // and closeFuture completes because no channel will ever close.
        mConnectPromise.completeExceptionally(new RuntimeException(connectFuture.cause()));
        mCloseFuture.complete(null);
        ZELog.chat.warn("Unable to connect to " + mVideoServerURI);
        return;
      }
      // Registered before the upgrade, so closeFuture completes however this channel ends, a
      // failed upgrade included.
      connectFuture.channel().closeFuture().addListener(future -> mCloseFuture.complete(null));
      ZELog.chat.debug("Raw TCP connection to " + mVideoServerURI + " successful");
      // Subprotocol "janus-protocol", WebSocket version 13, extensions allowed so the compression
      // handler can negotiate, and no extra headers.
      mWebSocketClientHandshaker = WebSocketClientHandshakerFactory.newHandshaker(
          mVideoServerURI, WebSocketVersion.V13, "janus-protocol", true, new DefaultHttpHeaders());

      // Success here only means the upgrade request was written; the connect promise completes
      // later, when the HTTP handler sees the server's response.
      mWebSocketClientHandshaker.handshake(connectFuture.channel()).addListener((ChannelFutureListener) handshakeFuture -> {
        if(!handshakeFuture.isSuccess()) {
          mConnectPromise.completeExceptionally(handshakeFuture.cause());
          ZELog.chat.warn("Websocket initialization failed for " + mVideoServerURI);
          return;
        }
        ZELog.chat.info("Websocket initialization successful for " + mVideoServerURI);
      });
    });

    return mConnectPromise;
  }

  private class VideoServerNettyHttpHandler extends SimpleChannelInboundHandler<FullHttpResponse>
  {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response)
    {
      // A 101 response finishes the handshake once. finishHandshake throws if the response doesn't
      // match the request, and that exception lands in exceptionCaught below. Any other response,
      // or a second 101, fails the connect promise (a no-op if it is already settled) and closes
      // the channel.
      if(
          response.status().equals(HttpResponseStatus.SWITCHING_PROTOCOLS) &&
          !mWebSocketClientHandshaker.isHandshakeComplete())
      {
        mWebSocketClientHandshaker.finishHandshake(ctx.channel(), response);
        ZELog.chat.info("Websocket handshake successful for " + mVideoServerURI);
        mChannel = Optional.of(ctx.channel());
        mConnectPromise.complete(null);
      } else {
        ZELog.chat.warn("Unexpected http response in a websocket stream (status '" + response.status() + "', content '" +
                        response.content().toString(CharsetUtil.UTF_8) +"')");
        mConnectPromise.completeExceptionally(new RuntimeException("Unexpected http response status " + response.status()));
        ctx.close();
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
      ZELog.chat.err("VideoServerConnection to " + mVideoServerURI + ": " + Utils.exceptionToString(cause));
      // completeExceptionally returns true only while the promise is unsettled. Errors during
      // setup therefore close the channel, while errors after a successful connect are only
      // logged. Exceptions from earlier stages stop here, because this method doesn't pass them
      // on.
      if(mConnectPromise.completeExceptionally(cause)) {
        ctx.close();
      }
    }
  }

  /**
   * Answers every ping with a pong that echoes the ping payload.
   */
  private static class VideoServerNettyPingWebsocketFrameHandler extends SimpleChannelInboundHandler<PingWebSocketFrame>
  {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PingWebSocketFrame msg)
    {
      // retain() is needed because SimpleChannelInboundHandler releases the ping once this method
      // returns, while the pong shares the same buffer until it is written.
      ctx.writeAndFlush(new PongWebSocketFrame(msg.content().retain()));
    }
  }

  private class VideoServerNettyTextWebsocketFrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame>
  {
    @Override
    protected void channelRead0(
        ChannelHandlerContext ctx, TextWebSocketFrame textFrame) throws Exception
    {
      // Parse or handler errors go to exceptionCaught below, which logs them and leaves the
      // connection open.
      Container container = ZEUtils.buildContainer(textFrame.text());
      ZELog.chat.debug("Received from VideoServer: " + container.toPrettyJsonString());
      mVideoServerMessagingHandler.handleMessage(container);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
      ZELog.chat.err("VideoServerConnection to " + mVideoServerURI + ": " + Utils.exceptionToString(cause));
    }
  }

  private class VideoServerNettyCloseWebsocketFrameHandler extends SimpleChannelInboundHandler<CloseWebSocketFrame>
  {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, CloseWebSocketFrame closeWebSocketFrame)
    {
      ZELog.chat.warn("Server " + mVideoServerURI + " closed websocket connection, code " + closeWebSocketFrame.statusCode() + ", reason '" +
                      closeWebSocketFrame.reasonText() + "'.");
      // The channel is closed without sending a close frame in reply; closing it completes
      // closeFuture through the listener set in connect.
      ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
    {
      ZELog.chat.err("VideoServerConnection to " + mVideoServerURI + ": " + Utils.exceptionToString(cause));
    }
  }

  public CompletionStage<Void> closeFuture()
  {
    return mCloseFuture;
  }
}

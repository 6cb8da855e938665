/*
 * Runs a Netty HTTP server whose connections are routed by path. start binds the plain port and
 * then, if the TLS context can be built, the TLS port, both on one boss and one worker event-loop
 * group; stop closes the bound channels and shuts the groups down. Each new connection's pipeline
 * gets an optional SSL handler, the HTTP codec and a Dispatcher. At the first request the
 * Dispatcher looks up mRoutes, splices the matching handler in and removes itself. Routes can be
 * added or removed while the server runs, and handlers answer through HttpResponseSender.
 */
package com.jalretia.lib;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.SSLEngine;

/**
 * The extension's own HTTP server, on port 8742 and, with TLS, on port 8743. Each connection is
 * handed, at its first request, to the handler registered for the request path: the first
 * registered regex that matches the whole path wins. A handler registered with register gets
 * whole requests (FullHttpRequest); one registered with registerRawHandler gets the request parts
 * as they arrive. The handler is placed in the pipeline under the name "handler-initializer", so
 * a ChannelInitializer can add its own handlers after it. A path no handler matches gets 404.
 */
@Singleton
public class HttpServerService implements Service
{
  public static final  String HANDLER_NAME    = "handler-initializer";
  private static final int    sHttpPort       = 8742;
  private static final int    sHttpsPort      = 8743;
  /**
   * 64 MiB, the largest body HttpObjectAggregator accepts for routes added with register; no
   * aggregator, and so no such limit, is set up for raw routes.
   */
  private static final int    sMaxContentSize = 64 * 1024 * 1024;

  private final ZimbraSSLContextProvider mSSLContextProvider;
  /**
   * Copy-on-write because register and unregister may run on any thread while event-loop threads
   * iterate the list in findRoute. Each iteration works on a snapshot in registration order, which
   * is the order in which matches are tried.
   */
  private final List<Route>              mRoutes   = new CopyOnWriteArrayList<>();
  /**
   * Read and changed only inside the synchronized start and stop.
   */
  private final List<Channel>            mChannels = new ArrayList<>();
  private EventLoopGroup                 mBossGroup;
  private EventLoopGroup                 mWorkerGroup;

  @Inject
  public HttpServerService(ZimbraSSLContextProvider sslContextProvider)
  {
    mSSLContextProvider = sslContextProvider;
  }

  public void register(String regex, ChannelHandler handler)
  {
    mRoutes.add(new Route(regex, handler, false));
  }

  public void registerRawHandler(String regex, ChannelHandler handler)
  {
    mRoutes.add(new Route(regex, handler, true));
  }

  /**
   * Removes every route with exactly this regex string; connections already dispatched keep the
   * handler they were given.
   */
  public void unregister(String regex)
  {
    mRoutes.removeIf(route -> route.mRegex.equals(regex));
  }

  @Override
  public synchronized void start() throws ServiceStartException
  {
    // A second start while running does nothing.
    if (mBossGroup != null)
    {
      return;
    }
    mBossGroup = new NioEventLoopGroup(1);
    mWorkerGroup = new NioEventLoopGroup();
    try
    {
      mChannels.add(bind(sHttpPort, false));
    }
    catch (Exception e)
    {
      // Failure on the plain port is fatal: stop releases the event-loop groups just created
      // before the error is reported.
      stop();
      throw new ServiceStartException("Unable to start the HTTP server on port " + sHttpPort, e);
    }
    try
    {
      // Building the TLS context first makes a bad keystore fail before any bind, so the HTTPS
      // port stays closed while the plain server keeps running and the error is only logged.
      mSSLContextProvider.get();
      mChannels.add(bind(sHttpsPort, true));
    }
    catch (Exception e)
    {
      ZELog.core.err("Unable to start the HTTPS server on port " + sHttpsPort + ": " + e.getMessage());
    }
  }

  @Override
  public synchronized void stop()
  {
    for (Channel channel : mChannels)
    {
      // Waits for each listening socket to close, so the ports are free when stop returns; the
      // group shutdowns below are not awaited.
      channel.close().syncUninterruptibly();
    }
    mChannels.clear();
    if (mBossGroup != null)
    {
      mBossGroup.shutdownGracefully();
      mWorkerGroup.shutdownGracefully();
      mBossGroup = null;
      mWorkerGroup = null;
    }
  }

  private Channel bind(int port, boolean ssl) throws InterruptedException
  {
    ServerBootstrap bootstrap = new ServerBootstrap()
      .group(mBossGroup, mWorkerGroup)
      .channel(NioServerSocketChannel.class)
      .childHandler(new ChannelInitializer<SocketChannel>()
      {
        @Override
        protected void initChannel(SocketChannel channel)
        {
          if (ssl)
          {
            // Each connection gets its own SSLEngine from the one cached context; server mode
            // makes it wait for the client's handshake.
            SSLEngine engine = mSSLContextProvider.get().createSSLEngine();
            engine.setUseClientMode(false);
            channel.pipeline().addLast("ssl", new SslHandler(engine));
          }
          // The pipeline order is ssl, http-codec, http-dispatcher; the dispatcher later inserts
          // the route's handlers right after itself.
          channel.pipeline()
            .addLast("http-codec", new HttpServerCodec())
            .addLast("http-dispatcher", new Dispatcher());
        }
      });
    // sync blocks until the socket is bound and rethrows a bind failure, such as a port already in
    // use, which start then handles.
    ChannelFuture future = bootstrap.bind(port).sync();
    ZELog.core.info("HTTP server listening on port " + port + (ssl ? " (TLS)" : ""));
    return future.channel();
  }

  /**
   * Returns the first route whose pattern matches the whole path, or null: "/api/.*" matches
   * "/api/x" but not "/apix".
   */
  private Route findRoute(String path)
  {
    for (Route route : mRoutes)
    {
      if (route.mPattern.matcher(path).matches())
      {
        return route;
      }
    }
    return null;
  }

  private static class Route
  {
    private final String         mRegex;
    private final Pattern        mPattern;
    private final ChannelHandler mHandler;
    private final boolean        mRaw;

    Route(String regex, ChannelHandler handler, boolean raw)
    {
      mRegex = regex;
      // Compiled here, so an invalid regex makes register throw PatternSyntaxException instead of
      // failing at request time.
      mPattern = Pattern.compile(regex);
      mHandler = handler;
      mRaw = raw;
    }
  }

  /**
   * Replaces itself, at the first request, with the handler of the request path.
   */
  private class Dispatcher extends ChannelInboundHandlerAdapter
  {
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
      // Messages that are not the start of a request, such as body chunks still arriving after a
      // 404, are released so their buffers do not leak.
      if (!(msg instanceof HttpRequest))
      {
        ReferenceCountUtil.release(msg);
        return;
      }
      HttpRequest request = (HttpRequest) msg;
      // Routing uses the path alone: "/files/a?x=1" is looked up as "/files/a".
      Route route = findRoute(new QueryStringDecoder(request.uri()).path());
      if (route == null)
      {
        // The request is released before answering, and the empty 404 closes the connection once
        // it is written.
        ReferenceCountUtil.release(msg);
        FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NOT_FOUND);
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, 0);
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        return;
      }
      // The handlers are inserted before the dispatcher removes itself, because addAfter needs its
      // name as the anchor. For a whole-request route the chain becomes http-codec,
      // http-aggregator, handler-initializer.
      String previous = ctx.name();
      if (!route.mRaw)
      {
        ctx.pipeline().addAfter(previous, "http-aggregator", new HttpObjectAggregator(sMaxContentSize));
        previous = "http-aggregator";
      }
      ctx.pipeline().addAfter(previous, HANDLER_NAME, route.mHandler);
      ctx.pipeline().remove(this);
      // Passes this first request to the newly inserted handlers; later messages on the connection
      // go to them directly.
      ctx.fireChannelRead(msg);
    }
  }

  /**
   * Builds and sends an HTTP response to a request: status, body, content type, extra headers
   * and cookies. The connection is kept open when the request asks for keep-alive, unless
   * setForceClose is called.
   */
  public static class HttpResponseSender
  {
    private final ChannelHandlerContext mContext;
    private final FullHttpResponse      mResponse;
    private boolean                     mKeepAlive;

    private HttpResponseSender(ChannelHandlerContext context, HttpRequest request, int status, ByteBuf content)
    {
      mContext = context;
      // A null body becomes an empty buffer, so the length written at send time is 0.
      mResponse = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.valueOf(status),
                                              content == null ? Unpooled.EMPTY_BUFFER : content);
      // Taken from the request: HTTP/1.1 keeps the connection unless it says Connection: close,
      // and HTTP/1.0 keeps it only when it asks for keep-alive.
      mKeepAlive = HttpUtil.isKeepAlive(request);
    }

    public static HttpResponseSender build(ChannelHandlerContext context, HttpRequest request, int status, ByteBuf content)
    {
      return new HttpResponseSender(context, request, status, content);
    }

    public HttpResponseSender setContentType(String contentType)
    {
      mResponse.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
      return this;
    }

    public HttpResponseSender addHeader(String name, Object value)
    {
      mResponse.headers().add(name, value);
      return this;
    }

    public HttpResponseSender addCookies(Collection<String> cookies)
    {
      for (String cookie : cookies)
      {
        // Each cookie gets its own Set-Cookie header, since cookie values cannot be merged into
        // one comma-separated header.
        mResponse.headers().add(HttpHeaderNames.SET_COOKIE, cookie);
      }
      return this;
    }

    public HttpResponseSender setForceClose()
    {
      mKeepAlive = false;
      return this;
    }

    /**
     * Sends the response and waits until it is written.
     */
    public void syncSend()
    {
      // The length is taken at send time from the readable bytes, so a 5-byte body gives
      // Content-Length 5.
      mResponse.headers().set(HttpHeaderNames.CONTENT_LENGTH, mResponse.content().readableBytes());
      if (mKeepAlive)
      {
        mResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        // The response and its buffer pass to Netty, which releases them once written, so a sender
        // serves one response.
        mContext.writeAndFlush(mResponse).syncUninterruptibly();
      }
      else
      {
        mResponse.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        // Closing the channel after the write ends the connection even if the client wanted to
        // keep it open.
        mContext.writeAndFlush(mResponse).addListener(ChannelFutureListener.CLOSE).syncUninterruptibly();
      }
    }
  }
}

/*
 * Forwards the copied request over TLS to the named server and pipes the reply back through the
 * client's context. connect starts the work: it looks the server up in provisioning, opens an
 * outbound channel whose pipeline decodes one aggregated response, and writes the request once
 * connected. ResponseHandler then does one of two things. For an ordinary response it writes it
 * and closes both sides. For a protocol switch it strips the HTTP handlers from both pipelines and
 * installs a Relay on each, forwarding to the other channel. A failure before anything reaches the
 * client ends as an empty 502.
 */
package com.jalretia.modules.chat.v3;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.jalretia.modules.core.services.NettyService;
import com.tordara.jalretia.lib.log.ZELog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

/**
 * Hands one HTTP request over to another mailbox server of the cluster, on its team port, and
 * writes that server's response back to the client as it came. A request that upgrades the
 * connection, such as a websocket, keeps both connections open afterwards and relays their bytes
 * both ways.
 */
public class TeamTransparentProxy
{
  private static final int sPort = 8743;
  /**
   * 16 << 20 is 16,777,216 bytes, the largest response body the outbound aggregator accepts.
   */
  private static final int sMaxContentLength = 16 << 20;

  private final String                   mName;
  private final String                   mServerName;
  private final ChannelHandlerContext    mContext;
  private final FullHttpRequest          mRequest;
  private final ZimbraSSLContextProvider mZimbraSSLContextProvider;
  private final NettyService             mNettyService;
  private final Provisioning             mProvisioning;

  public TeamTransparentProxy(
    String name,
    String serverName,
    ChannelHandlerContext channelHandlerContext,
    FullHttpRequest httpRequest,
    ZimbraSSLContextProvider zimbraSSLContextProvider,
    NettyService nettyService,
    Provisioning provisioning
  )
  {
    mName = name;
    mServerName = serverName;
    mContext = channelHandlerContext;
    // The caller releases its request when it returns, before the other server is reached.
    mRequest = httpRequest.copy();
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
    mNettyService = nettyService;
    mProvisioning = provisioning;
  }

  public void connect()
  {
    final Server server = mProvisioning.getServerByName(mServerName);
    // An unknown server name yields a 502 without opening any connection; the copy is released
    // here because it will never be written.
    if( server == null )
    {
      ZELog.chat.warn("Proxy " + mName + ": unknown server " + mServerName);
      mRequest.release();
      answerBadGateway();
      return;
    }
    final String hostname = server.getServerHostname();
    // The engine is created for the peer's hostname and team port and put in client mode, since
    // this side starts the TLS handshake.
    final SSLEngine sslEngine = mZimbraSSLContextProvider.get().createSSLEngine(hostname, sPort);
    sslEngine.setUseClientMode(true);
    // Host is rewritten to the peer's hostname, so the other server sees itself addressed rather
    // than the name the client used.
    mRequest.headers().set(HttpHeaderNames.HOST, hostname);

    new Bootstrap()
      .group(mNettyService.getAsyncEventLoopGroup())
      .channel(NioSocketChannel.class)
      .handler(new ChannelInitializer<SocketChannel>()
      {
        @Override
        protected void initChannel(SocketChannel channel)
        {
          // These handler names matter: relay later removes the handler, aggregator and codec by
          // name, leaving the TLS handler in place.
          channel.pipeline()
            .addLast("ssl", new SslHandler(sslEngine))
            .addLast("http-codec", new HttpClientCodec())
            .addLast("http-aggregator", new HttpObjectAggregator(sMaxContentLength))
            .addLast("proxy-handler", new ResponseHandler());
        }
      })
      .connect(hostname, sPort)
      .addListener((ChannelFutureListener) future -> {
        // On success the copy is handed to the pipeline, whose encoder releases it; on failure it
        // was never written, so it is released here before the 502.
        if( future.isSuccess() )
        {
          future.channel().writeAndFlush(mRequest);
        }
        else
        {
          ZELog.chat.warn("Proxy " + mName + ": cannot reach " + hostname + ": " + ZEUtils.exceptionToString(future.cause()));
          mRequest.release();
          answerBadGateway();
        }
      });
  }

  private void answerBadGateway()
  {
    // The 502 reuses the request's protocol version, and the client connection is closed once it
    // is written.
    mContext.writeAndFlush(new DefaultFullHttpResponse(
      mRequest.protocolVersion(),
      HttpResponseStatus.BAD_GATEWAY,
      Unpooled.EMPTY_BUFFER
    )).addListener(ChannelFutureListener.CLOSE);
  }

  private class ResponseHandler extends SimpleChannelInboundHandler<FullHttpResponse>
  {
    /**
     * Set as soon as the client has been answered or closed, so a later channelInactive on the
     * outbound side adds no 502 after that.
     */
    private boolean mAnswered;

    @Override
    protected void channelRead0(ChannelHandlerContext outbound, FullHttpResponse response)
    {
      mAnswered = true;
      if( HttpResponseStatus.SWITCHING_PROTOCOLS.equals(response.status()) )
      {
        // retain balances the release SimpleChannelInboundHandler performs after channelRead0
        // returns, since the write completes later on another channel. The client stays open
        // because it now carries the upgraded protocol.
        mContext.writeAndFlush(response.retain());
        relay(mContext.channel(), outbound.channel());
      }
      else
      {
        // An ordinary response ends the exchange: the client is closed once the response is
        // written, and the outbound connection is closed at once.
        mContext.writeAndFlush(response.retain()).addListener(ChannelFutureListener.CLOSE);
        outbound.close();
      }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext outbound, Throwable cause)
    {
      ZELog.chat.warn("Proxy " + mName + " to " + mServerName + " failed: " + ZEUtils.exceptionToString(cause));
      mAnswered = true;
      outbound.close();
      mContext.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext outbound)
    {
      // The outbound connection dropped before any response or error; the client is still waiting,
      // so it gets a 502.
      if( !mAnswered )
      {
        mAnswered = true;
        answerBadGateway();
      }
    }
  }

  /**
   * From now on both connections carry raw bytes, so their HTTP handlers are taken away.
   */
  private static void relay(Channel client, Channel server)
  {
    final ChannelPipeline clientPipeline = client.pipeline();
    // The client pipeline was built elsewhere, so its HTTP handlers are looked up by type and
    // removed only if present; its other handlers stay.
    if( clientPipeline.get(HttpServerCodec.class) != null )
    {
      clientPipeline.remove(HttpServerCodec.class);
    }
    if( clientPipeline.get(HttpObjectAggregator.class) != null )
    {
      clientPipeline.remove(HttpObjectAggregator.class);
    }
    clientPipeline.addLast("proxy-relay", new Relay(server));

    final ChannelPipeline serverPipeline = server.pipeline();
    // The outbound pipeline was built by this class, so its handlers are removed by name; only the
    // TLS handler then stands before the relay.
    serverPipeline.remove("proxy-handler");
    serverPipeline.remove("http-aggregator");
    serverPipeline.remove("http-codec");
    serverPipeline.addLast("proxy-relay", new Relay(client));
  }

  private static class Relay extends ChannelInboundHandlerAdapter
  {
    private final Channel mTarget;

    Relay(Channel target)
    {
      mTarget = target;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
    {
      // Once the HTTP handlers are gone, messages arrive as raw buffers and are passed on
      // unchanged.
      mTarget.writeAndFlush(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx)
    {
      // When either side closes, the other is closed too, so neither connection is left half open.
      mTarget.close();
    }
  }
}

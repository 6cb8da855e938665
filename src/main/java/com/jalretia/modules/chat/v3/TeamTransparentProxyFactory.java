package com.jalretia.modules.chat.v3;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.ZimbraSSLContextProvider;
import com.jalretia.modules.core.services.NettyService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import org.openzal.zal.Provisioning;

/**
 * Makes the proxies that hand a team request over to the server that must answer it.
 */
@Singleton
public class TeamTransparentProxyFactory
{
  private final ZimbraSSLContextProvider mZimbraSSLContextProvider;
  private final NettyService             mNettyService;
  private final Provisioning             mProvisioning;

  @Inject
  public TeamTransparentProxyFactory(
    ZimbraSSLContextProvider zimbraSSLContextProvider,
    NettyService nettyService,
    Provisioning provisioning
  )
  {
    mZimbraSSLContextProvider = zimbraSSLContextProvider;
    mNettyService = nettyService;
    mProvisioning = provisioning;
  }

  /**
   * The name only tells the proxies apart in the log.
   */
  public TeamTransparentProxy create(
    String name,
    String serverName,
    ChannelHandlerContext channelHandlerContext,
    FullHttpRequest httpRequest
  )
  {
    return new TeamTransparentProxy(
      name,
      serverName,
      channelHandlerContext,
      httpRequest,
      mZimbraSSLContextProvider,
      mNettyService,
      mProvisioning
    );
  }
}

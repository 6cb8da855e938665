package com.jalretia.modules.core.services;

import com.google.inject.Singleton;
import com.jalretia.lib.switches.Service;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

/**
 * The event loop shared by the modules' outgoing Netty clients. It is made on first use, or on
 * start, and shut down on stop.
 */
@Singleton
public class NettyService implements Service
{
  private EventLoopGroup mAsyncEventLoopGroup;

  @Override
  public synchronized void start()
  {
    getAsyncEventLoopGroup();
  }

  @Override
  public synchronized void stop()
  {
    if (mAsyncEventLoopGroup != null)
    {
      mAsyncEventLoopGroup.shutdownGracefully();
      mAsyncEventLoopGroup = null;
    }
  }

  public synchronized EventLoopGroup getAsyncEventLoopGroup()
  {
    if (mAsyncEventLoopGroup == null)
    {
      mAsyncEventLoopGroup = new NioEventLoopGroup();
    }
    return mAsyncEventLoopGroup;
  }
}

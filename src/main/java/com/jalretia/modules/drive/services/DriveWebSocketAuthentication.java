/*
 * Shared base for the account and guest initializers: it holds the operation executor and the
 * session manager and turns a channel whose user has been accepted into a drive session.
 * registerDriveHandler registers the user with the session manager, unregisters it when the
 * channel closes, replaces "login-handler" with "websocket-drive" and sends every text frame's
 * payload to the executor for that user.
 */
package com.jalretia.modules.drive.services;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveOperationExecutor;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.server.DriveSessionManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.util.concurrent.GenericFutureListener;

abstract class DriveWebSocketAuthentication extends ChannelInitializer<SocketChannel>
{
  protected final DriveOperationExecutor mDriveOperationExecutor;
  protected final DriveSessionManager    mDriveSessionManager;

  public DriveWebSocketAuthentication(
    final DriveOperationExecutor driveOperationExecutor,
    final DriveSessionManager driveSessionManager
  )
  {
    this.mDriveOperationExecutor = driveOperationExecutor;
    this.mDriveSessionManager = driveSessionManager;
  }

  /**
   * Callers must already have added "login-handler" and "http-socket-handler", since both names
   * are looked up here. For a null user the registration and close listener are skipped, but the
   * handlers are still swapped.
   */
  protected void registerDriveHandler(
    final DriveUser driveUser, final Channel channel
  )
  {
    if (driveUser != null)
    {
      channel.closeFuture().addListener(new GenericFutureListener<ChannelFuture>()
      {
        @Override
        public void operationComplete(ChannelFuture future)
        {
          // The accountId log context covers the unregistration and is ended in finally, even if
          // unregister throws.
          CurrentZeLogContext.begin()
                             .set("accountId", driveUser.getUuid())
                             .freeze();
          try
          {
            mDriveSessionManager.unregister(driveUser);
          }
          finally
          {
            CurrentZeLogContext.end();
          }
        }
      });
      mDriveSessionManager.register(driveUser, channel);
    }

    // From here on, frames skip the login handler and go straight to the drive handler.
    channel.pipeline().remove("login-handler");
    channel.pipeline().addAfter(
      "http-socket-handler",
      "websocket-drive",
      new SimpleChannelInboundHandler<TextWebSocketFrame>()
      {
        @Override
        protected void channelRead0(
          ChannelHandlerContext ctx, TextWebSocketFrame frame
        )
        {
          final String payload = frame.text();
          // The raw frame text is passed unparsed to the executor; the user is fixed when the
          // handler is created.
          mDriveOperationExecutor.execute(driveUser, payload);
        }

        @Override
        public void exceptionCaught(
          final ChannelHandlerContext ctx, final Throwable cause
        )
        {
          // Read timeouts close the channel without a log entry; any other error is logged at crit
          // level first.
          if (! (cause instanceof ReadTimeoutException))
          {
            ZELog.drive.crit(ZEUtils.exceptionToString(cause));
          }
          ctx.channel().close();
        }
      }
    );
  }
}

/*
 * Sets up channels for guest access through shared links, with the same 30-second ping and
 * 40-second read timeout as the account initializer. Here the websocket handshake is installed at
 * once and authorization happens in text frames. The login handler expects an AuthorizationRequest
 * whose "authorization" field is Base64 of "link:password", looks the link up, and if the link is
 * public and the password matches, creates an anonymous user, swaps in the drive handler and
 * executes InitLinkSessionRequest with the link info. Each parsed frame gets an
 * AuthorizationResponse, plus a ResponseEnd when a requestId was sent; a channel that fails more
 * than five times is closed.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveAnonymousUser;
import com.jalretia.modules.drive.DriveOperationExecutor;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessor;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.server.DriveSessionManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;

public class DriveWebSocketGuest extends DriveWebSocketAuthentication
{
  public static final String sDriveSocketGuestRegex = "/zx/ws-drive/guest.*";
  public static final String sDriveSocketGuestPath = "/zx/ws-drive/guest";
  private final DriveAccessorProvider mDriveAccessorProvider;
  private final DriveUserFactory    mDriveUserFactory;
  /**
   * Overwritten by each initChannel call; each channel's own close listener cancels its own task.
   */
  private ScheduledFuture<?>        mPingActivity;

  @Inject
  public DriveWebSocketGuest(
    final DriveOperationExecutor driveOperationExecutor,
    final DriveSessionManager driveSessionManager,
    final DriveAccessorProvider driveAccessorProvider,
    final DriveUserFactory driveUserFactory
  )
  {
    super(driveOperationExecutor, driveSessionManager);
    this.mDriveAccessorProvider = driveAccessorProvider;
    this.mDriveUserFactory = driveUserFactory;
    this.mPingActivity = null;
  }

  @Override
  public void channelInactive(final ChannelHandlerContext ctx) throws Exception
  {
    super.channelInactive(ctx);
    if (mPingActivity != null)
    {
      mPingActivity.cancel(true);
    }
  }

  @Override
  protected void initChannel(final SocketChannel ctx)
  {
    final ScheduledFuture<?> pingActivity = ctx.eventLoop()
                       .scheduleWithFixedDelay(
                         () -> ctx.writeAndFlush(new PingWebSocketFrame()), 30,
                         30, TimeUnit.SECONDS
                       );
    mPingActivity = pingActivity;
    ctx.closeFuture().addListener(future -> pingActivity.cancel(false));

    // Failed attempts are counted per channel, because a new counter is made on every initChannel
    // call.
    final AtomicInteger countRequests = new AtomicInteger(0);

    // The handshake handler is added at once for the guest path, so the login handler below
    // receives websocket text frames instead of HTTP requests.
    ctx.pipeline().addAfter(
      "handler-initializer", "http-socket-handler",
      new WebSocketServerProtocolHandler(DriveWebSocketGuest.sDriveSocketGuestPath)
    );

    // autoRelease is true, so the frame is released when channelRead0 returns.
    ctx.pipeline().addAfter(
      "http-socket-handler", "login-handler", new SimpleChannelInboundHandler<TextWebSocketFrame>(true)
      {
        @Override
        protected void channelRead0(
          final ChannelHandlerContext ctx, final TextWebSocketFrame frame
        ) throws Exception
        {
          final String payload = frame.text();
          DriveAnonymousUser driveUser = null;

          // Parsing runs outside the try below, so an exception here goes to exceptionCaught,
          // which logs it and closes the channel without a response.
          final Container request     = ZEUtils.buildContainer(payload);
          final String            requestType = request.getString("type");
          // An empty requestId means no id is echoed and no ResponseEnd is sent.
          final String requestId     = request.optString("requestId", "");
          Container linkInfo = null;
          boolean success = false;
          try
          {
            // Any other request type falls through with success false and counts as a failed
            // attempt.
            if (requestType.equals("AuthorizationRequest"))
            {
              final String authEncoded = request.getString("authorization");
              // The text is split at its first colon: "abc:se:cret" gives link "abc" and password
              // "se:cret"; with no colon the whole text is the link and the password stays empty.
              final String    auth                            = new String(
                Base64.decodeBase64(authEncoded), "utf-8");
              final int       passSeparatorIdx                = auth
                .indexOf(":");

              String link = auth;
              String password = "";
              if (passSeparatorIdx > -1)
              {
                link = auth.substring(0, passSeparatorIdx);
                password = auth.substring(passSeparatorIdx + 1);
              }

              // The first getLink, done as the anonymous user, gives the link's ownerId; the
              // second, done for that owner, returns the info checked below and later sent in
              // InitLinkSessionRequest.
              final DriveAccessor driveAccessor = mDriveAccessorProvider.get(
                new DriveAnonymousUser(link)
              );
              final DriveAnonymousUser anonymousUser = new DriveAnonymousUser(link);
              final Container nodeInfo = driveAccessor.getLink(anonymousUser, anonymousUser, Optional.empty());
              linkInfo = driveAccessor.getLink(
                mDriveUserFactory.createFromZimbraAccountId(
                  nodeInfo.getString("ownerId")
                ), anonymousUser, Optional.empty()
              );

              // Non-public links always fail; the stored password is compared with the Base64 of
              // the supplied password's UTF-8 bytes.
              if (linkInfo.optBoolean("public", false) && linkInfo.optString("password", "")
                                                   .equals(
                                                     Base64.encodeBase64String(
                                                       password.getBytes("utf-8"))
                                                   )
              )
              {
                driveUser = mDriveUserFactory.createAnonymousUser(link, password);
                driveUser.setSessionUuid(UUID.randomUUID().toString());
                success = true;
                // This removes the login handler from the pipeline, but the responses below are
                // still written for this frame.
                registerDriveHandler(driveUser, ctx.channel());
              }

            }

          }
          catch (Exception ignored)
          {
            // any failure is reported as an unsuccessful authorization
          }

          // Only failures count: attempts one to five are just answered, the sixth raises the
          // count to 6 > 5 and asks for a close, though the response below is still written.
          if ( ! success && countRequests.incrementAndGet() > 5)
          {
            ctx.close();
          }

          final Container response = new ContainerImpl();
          response.putString("type", "AuthorizationResponse");
          response.putBoolean("success", success);
          if ( ! requestId.isEmpty())
          {
            response.putString("requestId", requestId);
          }

          // Written through the channel, so the frame passes through the whole outbound pipeline.
          ctx.channel().writeAndFlush(new TextWebSocketFrame(response.toJsonString()));

          if ( ! requestId.isEmpty())
          {
            final Container responseEnd = new ContainerImpl();
            responseEnd.putString("type", "ResponseEnd");
            responseEnd.putString("requestId", requestId);

            ctx.channel().writeAndFlush(new TextWebSocketFrame(responseEnd.toJsonString()));
          }
          if (success)
          {
            // Runs after the responses have been written, so the client gets the authorization
            // result first.
            mDriveOperationExecutor.execute(driveUser, initLinkSession(linkInfo).toJsonString());
          }
        }

        @Override
        public void exceptionCaught(
          final ChannelHandlerContext ctx, final Throwable cause
        )
        {
          // Unlike the drive handler, this one also logs read timeouts at crit level before
          // closing.
          ZELog.drive.crit(ZEUtils.exceptionToString(cause));
          ctx.channel().close();
        }
      });
    // Added at the head, so a guest who never authorizes is dropped after 40 seconds without
    // reads.
    ctx.pipeline().addFirst("timeout-handler", new ReadTimeoutHandler(40));
  }

  /**
   * Changes the passed linkInfo in place and returns that same container.
   */
  private Container initLinkSession(final Container linkInfo)
  {
    linkInfo.putString("type", "InitLinkSessionRequest");
    return linkInfo;
  }

}

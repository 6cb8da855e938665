/*
 * Sets up each new socket channel for an account's drive websocket, authenticating the HTTP
 * upgrade request before the handshake. initChannel schedules a ping every 30 seconds, puts a
 * 40-second read timeout at the head of the pipeline and inserts a one-shot "login-handler". That
 * handler reads the auth token from the Cookie header and turns away maintenance-mode accounts
 * (503) and, when mPackageVendor.isZimbraX() is false, accounts not on this server (403).
 * Otherwise it adds the websocket protocol handler, swaps in the drive handler and passes the
 * request on for the handshake. Bad tokens get 401 and other failures 500, each closing the
 * channel once the response is written.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.jalretia.lib.AuthTokenParser;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.drive.DriveOperationExecutor;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.DriveZimbraAccount;
import com.jalretia.modules.drive.server.DriveSessionManager;
import com.jalretia.utils.PackageVendor;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Account;
import org.openzal.zal.AccountStatus;
import org.openzal.zal.AuthToken;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.AuthTokenException;

public class DriveWebSocket extends DriveWebSocketAuthentication
{
  /**
   * Path given to WebSocketServerProtocolHandler once login succeeds; the handshake is only done
   * for requests to this path.
   */
  public static final String sDriveSocketPath = "/zx/ws-drive";
  /**
   * Pattern registered with the HTTP server; it also matches the guest path "/zx/ws-drive/guest".
   */
  public static final String sDriveSocketRegex = "/zx/ws-drive.*";

  private final DriveUserFactory mDriveUserFactory;
  private final Provisioning mProvisioning;
  private final AuthTokenParser mAuthTokenParser;
  private final PackageVendor mPackageVendor;
  /**
   * Overwritten by each initChannel call with that channel's ping task; the close listener added
   * there cancels each task on its own, whatever this field holds.
   */
  private ScheduledFuture<?> mPingActivity;

  @Inject
  public DriveWebSocket(
    final DriveOperationExecutor driveOperationExecutor,
    final DriveSessionManager driveSessionManager,
    final DriveUserFactory driveUserFactory,
    final Provisioning provisioning,
    final AuthTokenParser authTokenParser,
    final PackageVendor packageVendor
  )
  {
    super(driveOperationExecutor, driveSessionManager);
    this.mDriveUserFactory = driveUserFactory;
    this.mProvisioning = provisioning;
    this.mAuthTokenParser = authTokenParser;
    this.mPackageVendor = packageVendor;
    this.mPingActivity = null;
  }

  @Override
  public void channelInactive(final ChannelHandlerContext ctx) throws Exception
  {
    super.channelInactive(ctx);
    // Null when initChannel has not run; cancel(true) may interrupt a ping that is running.
    if (mPingActivity != null)
    {
      mPingActivity.cancel(true);
    }
  }

  @Override
  protected void initChannel(final SocketChannel ctx)
  {
    // First ping after 30 seconds, then every 30 seconds on the channel's own event loop; a client
    // answering with pongs gives the 40-second read timeout something to read.
    final ScheduledFuture<?> pingActivity = ctx.eventLoop()
                       .scheduleWithFixedDelay(
                         () -> ctx.writeAndFlush(new PingWebSocketFrame()), 30,
                         30, TimeUnit.SECONDS
                       );
    mPingActivity = pingActivity;
    // cancel(false) lets a ping that is already running finish, and ties the task to this
    // channel's lifetime.
    ctx.closeFuture().addListener(future -> pingActivity.cancel(false));

    // autoRelease is false, so every branch below must release the request or pass it on;
    // "handler-initializer" must already be in the pipeline for addAfter to work.
    ctx.pipeline().addAfter(
      "handler-initializer", "login-handler", new SimpleChannelInboundHandler<FullHttpRequest>(false)
      {
        @Override
        protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request)
        {
          if (request.headers().contains(HttpHeaderNames.COOKIE))
          {
            String cookiesStr = request.headers().get(HttpHeaderNames.COOKIE);
            // STRICT decoding of the raw header; any cookie the parser needs has to come through
            // here.
            Set<Cookie>           cookies = ServerCookieDecoder.STRICT.decode(cookiesStr);
            try
            {
              // Token parse failures surface as AuthTokenException or TokenExpired and are
              // answered with 401 below; any other exception, such as one from the account
              // lookups, ends in the 500 branch.
              AuthToken          authToken            = mAuthTokenParser.parseCookies(cookies);
              DriveZimbraAccount driveZimbraAccount = mDriveUserFactory.createFromZimbraAccountId(
                authToken.getAccountId());
              Account userAccount = mProvisioning.assertAccountById(driveZimbraAccount.getUuid());
              if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(userAccount.getAccountStatusAsString()))
              {
                ZELog.drive.err("Account " + userAccount.getId() + " in maintenance mode, closing");
                // The channel is closed only after the 503 has been flushed, so the client sees
                // the status.
                ctx.writeAndFlush(new DefaultFullHttpResponse(request.protocolVersion(),
                                                              HttpResponseStatus.SERVICE_UNAVAILABLE
                )).addListener(future -> ctx.close());
                request.release();
                return;
              }

              if(!mPackageVendor.isZimbraX()) // outside Zimbra X, check if this server is the user's home server
              {
                if(!mProvisioning.onLocalServer( driveZimbraAccount.getAccount() ) )
                {
                  ZELog.drive.err( "Wrong Server" );
                  ctx.writeAndFlush(new DefaultFullHttpResponse(request.protocolVersion(),
                                                                HttpResponseStatus.FORBIDDEN
                  )).addListener(future -> ctx.close());
                  request.release();
                  return;
                }
              }

              // Each accepted connection gets a fresh random session id, even when the same
              // account connects several times.
              String sessionUuid = UUID.randomUUID().toString();
              driveZimbraAccount.setSessionUuid(sessionUuid);

              ZELog.drive.debug("Login " + authToken.getAccountId());
              // The handshake handler is added only after the checks pass, so a rejected request
              // is never upgraded; it must exist before registerDriveHandler, which adds
              // "websocket-drive" after it.
              ctx.pipeline().addAfter(
                "http-aggregator",
                "http-socket-handler",
                new WebSocketServerProtocolHandler(DriveWebSocket.sDriveSocketPath)
              );

              registerDriveHandler(driveZimbraAccount, ctx.channel());
              // The InitAccountSessionRequest is handed to the executor before the handshake
              // request is fired on.
              mDriveOperationExecutor.execute(driveZimbraAccount, initSession().toJsonString());
              // Fires the retained request again from the "http-aggregator" context, so it reaches
              // the handlers after the aggregator, including the new protocol handler that
              // performs the handshake; the request is passed on rather than released.
              ctx.pipeline().context("http-aggregator").fireChannelRead(request);
            }
            catch (AuthTokenException | AuthToken.TokenExpired ex)
            {
              ZELog.drive.err("Drive unauthorized websocket, closing");
              ctx.writeAndFlush(
                new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.UNAUTHORIZED)
              ).addListener(future -> ctx.close());
              request.release();

            }
            catch (Exception e)
            {
              ZELog.drive.err(ZEUtils.exceptionToString(e));
              ctx.writeAndFlush(
                new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.INTERNAL_SERVER_ERROR)
              ).addListener(future -> ctx.close());
              request.release();
            }
          }
          else
          {
            // A request without cookies is released and gets no response; the connection stays
            // open until the read timeout closes it.
            request.release();
          }
        }
      }
    );
    // 40 seconds without a read raises ReadTimeoutException, which "websocket-drive" handles by
    // closing quietly.
    ctx.pipeline().addFirst("timeout-handler", new ReadTimeoutHandler(40));
  }


  /**
   * Message executed as the first operation for a newly logged-in account.
   */
  private Container initSession()
  {
    Container container = new ContainerImpl();
    container.putString("type", "InitAccountSessionRequest");
    return container;
  }
}

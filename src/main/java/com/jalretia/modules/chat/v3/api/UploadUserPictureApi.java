/*
 * Stores the caller's own profile picture from the raw request body and returns the refreshed user
 * details. execute copies the body and answers 413 payload_too_large above 262144 bytes. Otherwise
 * it saves the image for the caller's account, sends the details from TeamUtils.getUserDetails
 * with status 200, and only then passes those details to
 * TeamUtils.notifyChangesToInterestedBuddies.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class UploadUserPictureApi {

  private final UserStatements mUserStatements;
  private final RequestRouter  mRequestRouter;
  private final EventRouter    mEventRouter;
  private final ImMessageStatements mImMessageStatements;
  private final Provisioning   mProvisioning;
  /**
   * Same limit as for conversation pictures: 262144 bytes pass, 262145 are rejected.
   */
  private static final int MAX_PAYLOAD_SIZE = 256 * 1024;

  @Inject
  public UploadUserPictureApi(
    UserStatements userStatements,
    RequestRouter requestRouter,
    EventRouter eventRouter,
    ImMessageStatements imMessageStatements,
    Provisioning provisioning ) {
    mUserStatements = userStatements;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
    mImMessageStatements = imMessageStatements;
    mProvisioning = provisioning;
  }

  /**
   * No conversation id is involved; the picture is always saved for the account resolved from
   * userId, which is looked up before the body is read.
   */
  public void execute(
    String userId,
    int apiVersion,
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext
  )
    throws SQLException, TimeoutError, ServiceUnavailableException, ContainerDecoderException {
    Account account = mProvisioning.assertAccountById( userId );
    ByteBuf imageBuf = httpRequest.content();
    byte[] image = new byte[imageBuf.readableBytes()];
    imageBuf.readBytes( image );
    if( image.length > MAX_PAYLOAD_SIZE ) {
      ContainerImpl answer = new ContainerImpl();
      answer.putString( "error", "payload_too_large" );
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        413,
        Unpooled.wrappedBuffer( answer.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
      ).setContentType( "application/json" ).syncSend();
    } else {
      // The image is written before the user details are fetched and returned.
      mUserStatements.setUserImage( account.getId(), image );
      Container userDetails = TeamUtils
        .getUserDetails( account, apiVersion, mRequestRouter, mProvisioning );
      HttpServerService.HttpResponseSender.build(
        channelHandlerContext,
        httpRequest,
        200,
        Unpooled.wrappedBuffer( userDetails.toJsonString().getBytes( StandardCharsets.UTF_8 ) )
      ).setContentType( "application/json" ).syncSend();

      // Notification runs after the response has been sent, so an exception here does not change
      // what the client received.
      TeamUtils.notifyChangesToInterestedBuddies( account.getId(), userDetails, mImMessageStatements, mEventRouter );
    }
  }

}

/*
 * Serves meet-now links: it pulls a hash out of the request URI and decodes it to a conversation
 * id. It then either proxies the whole request to the server that owns the meeting or, when this
 * server owns it, answers with an HTML page from the external meeting zimlet. Every rejection ends
 * in returnErrorPage (404), and success ends in returnTeamEntryPoint (index.html with 200). The
 * checks run in a fixed order: decode, conversation kind, owning server, then the stored room
 * hash, so only the owning server consults its room table.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Error.DelegatedOrResourcesNotAllowedToChatError;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.meetings.infrastructure.MeetingServerProvider;
import com.jalretia.modules.chat.v3.server.providers.ExternalMeetingZimletProvider;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Provisioning;

/**
 * This class handles requests for meet-now entry point.
 */
public class MeetNowApi {

  /**
   * The capture stops at the next slash or question mark, so "/zx/team/meet-now/abc?x=1" yields
   * "abc"; because execute uses find(), the path may also sit after other text in the URI.
   */
  public static final Pattern sMeetNowRequestPath = Pattern.compile("/zx/team/meet-now/([^/?]+)");

  private final Provisioning                     mProvisioning;
  private final TeamTransparentProxyFactory      mTeamTransparentProxyFactory;
  private final RoomStatements                   mRoomStatements;
  private final MeetingServerProvider            mMeetingServerProvider;
  private final UserProvider                     mUserProvider;
  private final ExternalMeetingZimletProvider    mExternalMeetingZimletProvider;

  @Inject
  public MeetNowApi(
      Provisioning provisioning,
      TeamTransparentProxyFactory teamTransparentProxy,
      RoomStatements roomStatements,
      MeetingServerProvider meetingServerProvider,
      UserProvider userProvider,
      ExternalMeetingZimletProvider externalMeetingZimletProvider
  ) {
    mProvisioning = provisioning;
    mTeamTransparentProxyFactory = teamTransparentProxy;
    mRoomStatements = roomStatements;
    mMeetingServerProvider = meetingServerProvider;
    mUserProvider = userProvider;
    mExternalMeetingZimletProvider = externalMeetingZimletProvider;
  }

  public void execute(FullHttpRequest httpRequest, ChannelHandlerContext channelHandlerContext)
      throws SQLException, IOException, DelegatedOrResourcesNotAllowedToChatError {
    Matcher matcher = sMeetNowRequestPath.matcher(httpRequest.uri());
    // A URI that does not contain the meet-now path gets no response from this method.
    if (!matcher.find()) {
      return;
    }

    String hash = matcher.group(1);
    String conversationId;
    // A hash that fails to decode is answered with the error page, so the RuntimeException never
    // reaches the caller.
    try {
      conversationId = TeamUtils.decodeUuidHash(hash);
    } catch (RuntimeException rte) {
      returnErrorPage(channelHandlerContext, httpRequest, null);
      return;
    }

    // meet-now always returns the error page when users try to access a single conversation
    if (TeamUtils.isSingleConversationId(conversationId)) {
      returnErrorPage(channelHandlerContext, httpRequest, null);
      return;
    }

    // An empty destination means no server is known for the conversation, so the link is rejected
    // before any proxying.
    Optional<String> server = mMeetingServerProvider.getServerDestination(conversationId);
    if (!server.isPresent()) {
      returnErrorPage(channelHandlerContext, httpRequest, null);
      return;
    }

    // When another server owns the meeting, the request is handed unchanged to a transparent proxy
    // labelled "meet-now-api" and nothing is answered locally.
    if (!server.get().equals(mProvisioning.getLocalServer().getName())) {
      TeamTransparentProxy transparentProxy = mTeamTransparentProxyFactory.create(
          "meet-now-api",
          server.get(),
          channelHandlerContext,
          httpRequest
      );
      transparentProxy.connect();
      return;
    }

    com.jalretia.lib.Optional<UserProvider.AuthenticatedUser> user;
    // Authentication is optional: bad or missing credentials leave the user empty, so anonymous
    // visitors can still reach the entry page; the user is only passed to getZimlet when serving
    // index.html.
    try {
      user = mUserProvider.authenticateZimbraWithCookie(httpRequest);
    } catch (InvalidCredentialsError ignored) {
      user = com.jalretia.lib.Optional.empty();
    }

    com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);
    // The URL hash must equal the hash stored for this conversation and its room type. A
    // well-formed id carrying a different hash, or a conversation with no room type, gets the
    // error page.
    if (!roomType.hasValue() || !hash.equals(mRoomStatements.getHash(conversationId, roomType.get()))) {
      returnErrorPage(channelHandlerContext, httpRequest, null);
      return;
    }

    returnTeamEntryPoint(channelHandlerContext, httpRequest, user.hasValue() ? user.getValue() : null);
  }

  /**
   * Always answers 404, and every caller in this class passes a null user. Without errorPage.html
   * the body is empty and the connection is forced closed; otherwise the page is sent as
   * text/html.
   */
  private void returnErrorPage(
      ChannelHandlerContext channelHandlerContext,
      FullHttpRequest httpRequest,
      @Nullable UserProvider.AuthenticatedUser user
  ) throws IOException {
    InputStream resource = mExternalMeetingZimletProvider
        .getZimlet(user)
        .getContentStream("errorPage.html");
    if (resource == null) {
      HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.NOT_FOUND.code(),
          Unpooled.EMPTY_BUFFER
      ).setForceClose().syncSend();
    } else {
      HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.NOT_FOUND.code(),
          Unpooled.wrappedBuffer(readAndClose(resource))
      ).setContentType("text/html").syncSend();
    }
  }

  /**
   * Sends index.html with status 200 only when the zimlet has that resource; when it is null,
   * nothing is written.
   */
  private void returnTeamEntryPoint(
      ChannelHandlerContext channelHandlerContext,
      FullHttpRequest httpRequest,
      @Nullable UserProvider.AuthenticatedUser user
  ) throws IOException {
    InputStream resource = mExternalMeetingZimletProvider.getZimlet(user).getContentStream("index.html");
    if (resource != null) {
      HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.OK.code(),
          Unpooled.wrappedBuffer(readAndClose(resource))
      ).setContentType("text/html").syncSend();
    }
  }

  /**
   * Reads the whole stream into memory, and try-with-resources closes it even when reading throws.
   */
  private static byte[] readAndClose(InputStream resource) throws IOException {
    try (InputStream stream = resource) {
      return IOUtils.toByteArray(stream);
    }
  }

}

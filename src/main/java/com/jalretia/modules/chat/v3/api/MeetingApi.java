/*
 * Serves instant-meeting links: the URI tail is decoded into a conversation id, and the request is
 * proxied when another server owns that conversation. Otherwise access rules choose between
 * index.html (200) and the error page (404), both read from the external meeting zimlet. Access
 * depends on who is calling: single conversations and ordinary rooms need an authenticated member,
 * while instant-meeting rooms are open to anyone. Every path that is neither proxied nor granted
 * falls through to the one returnErrorPage call at the end of execute.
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
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Provisioning;

/**
 * This class handles requests for instant meeting links and meeting links of the following kind:
 * https://&lt;host&gt;/zx/team/instant-meeting/&lt;encodedid&gt;
 */
public class MeetingApi {

  /**
   * The group takes everything after the prefix, query string included, so
   * "/zx/team/instant-meeting/abc?x=1" hands "abc?x=1" to decodeId.
   */
  public static final Pattern sImRequestPattern = Pattern.compile("/zx/team/instant-meeting/(.*)");

  private final Provisioning mProvisioning;
  private final TeamTransparentProxyFactory mTeamTransparentProxyFactory;
  private final RoomStatements mRoomStatements;
  private final MeetingServerProvider mMeetingServerProvider;
  private final UserProvider mUserProvider;
  private final ExternalMeetingZimletProvider mExternalMeetingZimletProvider;

  @Inject
  public MeetingApi(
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
    Matcher matcher = sImRequestPattern.matcher(httpRequest.uri());
    // A URI without the instant-meeting path gets no response from this method.
    if (!matcher.find()) {
      return;
    }

    // Decoding is not wrapped in a try block, so any exception from decodeId propagates out of
    // execute.
    String conversationId = InstantMeetingUtils.decodeId(matcher.group(1));

    Optional<String> server = mMeetingServerProvider.getServerDestination(conversationId);
    if (!server.isPresent()) {
      returnErrorPage(channelHandlerContext, httpRequest, null);
      return;
    }

    // Ownership is settled before authentication, so a remote meeting is proxied under the
    // "meeting-api" label without checking the caller here.
    if (!server.get().equals(mProvisioning.getLocalServer().getName())) {
      TeamTransparentProxy transparentProxy = mTeamTransparentProxyFactory.create(
          "meeting-api",
          server.get(),
          channelHandlerContext,
          httpRequest
      );
      transparentProxy.connect();
      return;
    }

    com.jalretia.lib.Optional<UserProvider.AuthenticatedUser> user;
    // Invalid credentials are treated as anonymous access rather than as an error, and the
    // instant-meeting branch relies on this.
    try {
      user = mUserProvider.authenticateZimbraWithCookie(httpRequest);
    } catch (InvalidCredentialsError ignored) {
      user = com.jalretia.lib.Optional.empty();
    }

    if (TeamUtils.isSingleConversationId(conversationId)) {
      // Handle single conversation
      List<String> members = TeamUtils.getMembers(conversationId);
      if (user.hasValue() && members.contains(user.get().getId())) {
        returnTeamEntryPoint(channelHandlerContext, httpRequest, user.get());
        return;
      }
    } else {
      // Handle rooms
      com.jalretia.lib.Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);
      // An instant-meeting room admits any caller, including an anonymous one, in which case
      // getZimlet receives null. Other room types except UserRoom admit only an authenticated
      // member listed by mRoomStatements.getMembers. A UserRoom or an id with no room type always
      // ends at the error page.
      if (roomType.hasValue() && RoomType.InstantMeeting.equals(roomType.get())) {
        // instant meeting room
        returnTeamEntryPoint(channelHandlerContext, httpRequest, user.hasValue() ? user.getValue() : null);
        return;
      } else if (roomType.hasValue() && !RoomType.UserRoom.equals(roomType.get()) &&
          user.hasValue() && mRoomStatements.getMembers(conversationId).contains(user.get().getId())) {
        // normal room with user being a member
        returnTeamEntryPoint(channelHandlerContext, httpRequest, user.get());
        return;
      }
    }

    // Reached by an anonymous caller or non-member of a single conversation, by a UserRoom or
    // unknown room, and by a non-member of an ordinary room.
    returnErrorPage(channelHandlerContext, httpRequest, null);
  }

  /**
   * Responds 404 with an empty body and a forced connection close when errorPage.html is missing,
   * otherwise with the page as text/html. The stream is closed in finally even if reading fails.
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
      byte[] content;
      try {
        content = IOUtils.toByteArray(resource);
      } finally {
        resource.close();
      }
      HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.NOT_FOUND.code(),
          Unpooled.wrappedBuffer(content)
      ).setContentType("text/html").syncSend();
    }
  }

  /**
   * Responds 200 with index.html as text/html only when the zimlet provides it; a null resource
   * leaves the request without a response.
   */
  private void returnTeamEntryPoint(
      ChannelHandlerContext channelHandlerContext,
      FullHttpRequest httpRequest,
      @Nullable UserProvider.AuthenticatedUser user
  ) throws IOException {
    InputStream resource = mExternalMeetingZimletProvider.getZimlet(user).getContentStream("index.html");
    if (resource != null) {
      byte[] content;
      try {
        content = IOUtils.toByteArray(resource);
      } finally {
        resource.close();
      }
      HttpServerService.HttpResponseSender.build(
          channelHandlerContext,
          httpRequest,
          HttpResponseStatus.OK.code(),
          Unpooled.wrappedBuffer(content)
      ).setContentType("text/html").syncSend();
    }
  }

}

/*
 * Serves the HTML page behind a /zx/team/user-room/<hash> link. execute decodes the hash to a user
 * id and, when the user's mail host is another server, proxies the whole request there. Otherwise
 * it compares the hash with the one stored for the user. On a match, it serves index.html from the
 * external meeting zimlet if the cookie-authenticated caller is that user, or if the user's room
 * is present in MeetingsApplicationHandler. Each failed check gets the zimlet's errorPage.html
 * with status 404.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.DelegatedOrResourcesNotAllowedToChatError;
import com.jalretia.lib.Error.InvalidCredentialsError;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.TeamTransparentProxy;
import com.jalretia.modules.chat.v3.TeamTransparentProxyFactory;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.providers.ExternalMeetingZimletProvider;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

public class UserRoomApi {

  /**
   * The first group captures the user room hash; anything after it is ignored
   */
  public static final Pattern sUserRoomRequestPath = Pattern.compile("/zx/team/user-room/([^/?]+)");
  private final Provisioning mProvisioning;
  private final TeamTransparentProxyFactory mTeamTransparentProxyFactory;
  private final RoomStatements mRoomStatements;
  private final UserProvider mUserProvider;
  private final ExternalMeetingZimletProvider mExternalMeetingZimletProvider;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;
  private final UserStatements mUserStatements;

  @Inject
  public UserRoomApi(
    Provisioning provisioning,
    TeamTransparentProxyFactory teamTransparentProxy,
    RoomStatements roomStatements,
    UserProvider userProvider,
    ExternalMeetingZimletProvider externalMeetingZimletProvider,
    MeetingsApplicationHandler meetingsApplicationHandler,
    UserStatements userStatements
  ) {
    mProvisioning = provisioning;
    mTeamTransparentProxyFactory = teamTransparentProxy;
    mRoomStatements = roomStatements;
    mUserProvider = userProvider;
    mExternalMeetingZimletProvider = externalMeetingZimletProvider;
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mUserStatements = userStatements;
  }

  /**
   * Only URIs containing the pattern get an answer from this method; find() lets the prefix appear
   * anywhere in the URI, and the captured hash stops at the first slash or question mark, so
   * /zx/team/user-room/abc/x?y=1 yields abc.
   */
  public void execute(
    FullHttpRequest httpRequest,
    ChannelHandlerContext channelHandlerContext
  ) throws SQLException, IOException, DelegatedOrResourcesNotAllowedToChatError {

    Matcher matcher = sUserRoomRequestPath.matcher(httpRequest.uri());
    if(matcher.find()) {
      String hash = matcher.group(1);
      String userId;
      try {
        // Any RuntimeException from decoding is turned into the error page instead of propagating.
        userId = TeamUtils.decodeUuidHash(hash);
      } catch (RuntimeException rte) {
        returnErrorPage(channelHandlerContext, httpRequest, null);
        return;
      }
      final Account givenUrlUser = mProvisioning.getAccountById(userId);
      if(givenUrlUser==null) {
        returnErrorPage(channelHandlerContext, httpRequest, null);
        return;
      }
      // A user hosted elsewhere is handed to a transparent proxy labelled user-room-api toward
      // their mail host, and this method then sends nothing itself.
      if(givenUrlUser != null && !givenUrlUser.getMailHost().equals(mProvisioning.getLocalServer().getName())) {
        { //The user is hosted on another server
          final TeamTransparentProxy transparentProxy = mTeamTransparentProxyFactory.create(
              "user-room-api", givenUrlUser.getMailHost(), channelHandlerContext, httpRequest);
          transparentProxy.connect();
        }
        return;
      }
      Container userInfo = mUserStatements.getUserInfo(userId);
      // The link counts only while it equals the hash stored in the user's info; if the info has
      // no hash key, the request also falls through to the error page.
      if (userInfo.has("hash") && userInfo.getString("hash").equals(hash)) {
        Optional<UserProvider.AuthenticatedUser> authenticatedUser;
        try {
          // Invalid cookie credentials are not an error here: the caller is treated as anonymous,
          // so the room check below can still admit them.
          authenticatedUser = mUserProvider.authenticateZimbraWithCookie(httpRequest);
        } catch (InvalidCredentialsError ignored) {
          authenticatedUser = Optional.empty();
        }
        // When the caller is the user the link belongs to, the page is served without checking the
        // room.
        if(authenticatedUser.hasValue() && authenticatedUser.get().getId().equals(userId)) {
          returnTeamEntryPoint(channelHandlerContext, httpRequest,
              authenticatedUser.hasValue() ? authenticatedUser.getValue() : null);
          return;
        }
        // Anyone else, signed in or not, is admitted only if the user has a room address and
        // MeetingsApplicationHandler reports that room as present; the zimlet is then chosen for
        // the caller, or with null when the caller is anonymous.
        Optional<String> roomAddressByUserId = mRoomStatements.getRoomAddressByUserId(userId);
        if(roomAddressByUserId.hasValue() && mMeetingsApplicationHandler.isPresentByRoomId(
            roomAddressByUserId.get())) {
          returnTeamEntryPoint(channelHandlerContext, httpRequest,
              authenticatedUser.hasValue() ? authenticatedUser.getValue() : null);
          return;
        }
      }
      returnErrorPage(channelHandlerContext, httpRequest, null);
    }
  }

  /**
   * Both branches answer 404: without an errorPage.html the body is empty and the connection is
   * forced closed, otherwise the page is sent as text/html; try-with-resources closes the stream.
   */
  private void returnErrorPage(ChannelHandlerContext channelHandlerContext,
      FullHttpRequest httpRequest, @Nullable UserProvider.AuthenticatedUser user)
      throws IOException {
    try (InputStream resource = mExternalMeetingZimletProvider
      .getZimlet( user ).getContentStream("errorPage.html")) {
      if(resource==null) {
        HttpServerService.HttpResponseSender
          .build(channelHandlerContext, httpRequest, 404, Unpooled.EMPTY_BUFFER)
          .setForceClose()
          .syncSend();
      } else {
        HttpServerService.HttpResponseSender
          .build(
            channelHandlerContext,
            httpRequest,
            404,
            Unpooled.wrappedBuffer( IOUtils.toByteArray( resource) ) )
          .setContentType("text/html")
          .syncSend();
      }
    }
  }

  /**
   * Sends index.html from the zimlet chosen for user with status 200; if the zimlet has no such
   * resource, no response is sent from here.
   */
  private void returnTeamEntryPoint(
    ChannelHandlerContext channelHandlerContext,
    FullHttpRequest httpRequest,
    @Nullable UserProvider.AuthenticatedUser user
  ) throws IOException {
    try (InputStream resource = mExternalMeetingZimletProvider
      .getZimlet( user )
      .getContentStream( "index.html" )) {
      if(resource != null) {
        HttpServerService.HttpResponseSender
          .build(
            channelHandlerContext,
            httpRequest,
            200,
            Unpooled.wrappedBuffer( IOUtils.toByteArray( resource) ) )
          .setContentType("text/html")
          .syncSend();
      }
    }
  }
}

/*
 * Resets the shareable hash of a group or channel conversation and returns the new value. A first,
 * non-partial pass rejects single conversations, asks ClusterResolver which server holds the room,
 * and re-sends the same body there as a partial request. The partial pass reads the room type,
 * collects the owners that are allowed to reset, then stores a hash made by
 * TeamUtils.encodeUuidHash. It then sends a "room_hash_reset" conversation event and answers 200
 * with the hash.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.events.RoomHashResetEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.lib.Clock;

public class ResetRoomHashApi implements Api {

  private final RequestRouter   mRequestRouter;
  private final ClusterResolver mClusterResolver;
  private final RoomStatements  mRoomStatements;
  private final EventHandler    mEventHandler;
  private final Clock           mClock;

  @Inject
  public ResetRoomHashApi(
      RequestRouter requestRouter,
      ClusterResolver clusterResolver,
      RoomStatements roomStatements,
      EventHandler eventHandler,
      Clock clock
  ) {
    mRequestRouter = requestRouter;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mEventHandler = eventHandler;
    mClock = clock;
  }

  @Override
  public Answer execute(Request request)
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {

    String conversationId = request.getBody().getString("conversation_id");
    String userId = request.getUserId();

    // Only the server that receives the forwarded request (sent with the partial flag set to true
    // below) takes this branch, so the room lookups run where the room is stored.
    if (request.isPartial()) {

      Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);
      if (roomType.hasValue()) {
        // Starts empty, so a channel without stored room info keeps no owners and the requester
        // ends up with user_is_not_a_moderator instead of an error.
        List<String> owners = new ArrayList<>(4);

        // For a channel, ownership is checked against the owners of the space it belongs to, not
        // against the channel itself.
        if (roomType.get().equals(RoomType.Channel)) {
          Optional<RoomStatements.RoomInfo> roomInfo =
              mRoomStatements.getRoomInfo(conversationId, RoomType.Channel);
          if (roomInfo.hasValue()) {
            Optional<String> spaceId = roomInfo.get().getSpaceId();
            owners = mRoomStatements.getOwners(spaceId.get());
          }
        } else if (roomType.get().equals(RoomType.UserRoom)) {
          // User rooms have their own reset path, so this path answers 400 for them even when the
          // room exists.
          return new BadRequestException("invalid_conversation_type",
              "Room type for room " + conversationId + " was invalid").fillRequestAnswer(request);
        } else {
          // Any other room type is checked against the owners stored for the conversation itself.
          owners = mRoomStatements.getOwners(conversationId);
        }
        if (owners.contains(userId)) {
          // The hash is derived from the conversation id and the clock, and it is stored before
          // the event is sent, so clients that react to the event read the value that was saved.
          String roomHash = TeamUtils.encodeUuidHash(conversationId, mClock);
          mRoomStatements.setHash(conversationId, roomType.get(), roomHash);

          mEventHandler.notifyConversationEvent(
              userId,
              conversationId,
              "room_hash_reset",
              new RoomHashResetEvent(conversationId, roomHash).encode(),
              17,
              18);
          Container answer = new ContainerImpl();
          answer.putString("hash", roomHash);
          return request.answer(200, answer);
        } else {
          return new BadRequestException("user_is_not_a_moderator",
              "The requester " + userId + " is not an owner").fillRequestAnswer(request);
        }
      } else {
        return new NotFoundException("room_not_found",
            "Room " + conversationId + " was not found on " + request.getToServer())
            .fillRequestAnswer(request);
      }

    } else {
      // Checked on the first pass, before any cluster lookup, so a single conversation is never
      // forwarded.
      if (TeamUtils.isSingleConversationId(conversationId)) {
        return new BadRequestException("invalid_conversation_type",
            "Cannot reset a hash for a single conversation").fillRequestAnswer(request);
      }
      Optional<String> roomServer = mClusterResolver.resolveRoom(conversationId);
      if (roomServer.hasValue()) {
        // The same body goes to the room's server with the partial flag set to true, so that
        // server runs the ownership check and the reset.
        return mRequestRouter.processRequest(
            new Request(
                roomServer.get(),
                request.getToServer(),
                request.getUserId(),
                request.getApiVersion(),
                request.getApiName(),
                true,
                request.getBody()));
      } else {
        // Same error as when the room type is missing on its own server, so a caller can't tell
        // which server failed to find it.
        return new NotFoundException("room_not_found",
            "Room " + conversationId + " was not found on " + request.getToServer())
            .fillRequestAnswer(request);
      }
    }
  }
}

/*
 * Turns a room link hash back into a conversation id and its type. The hash is decoded with
 * TeamUtils.decodeUuidHash, single-conversation ids are rejected, and ClusterResolver names the
 * server that holds the room. If that server is the local one, the room type is read and returned
 * along with the id. If not, the request is forwarded to that server and its answer is returned.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.api.dto.v17.ResolveRoomLinkRequest;
import com.jalretia.modules.chat.v3.api.dto.v17.ResolveRoomLinkRequestDecoder;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;

import org.openzal.zal.Provisioning;

public class ResolveRoomLinkApi implements Api {

  private final ResolveRoomLinkRequestDecoder mResolveRoomLinkRequestDecoder;
  private final RoomStatements          mRoomStatements;
  private final RequestRouter           mRequestRouter;
  private final Provisioning            mProvisioning;
  private final ClusterResolver         mClusterResolver;

  @Inject
  public ResolveRoomLinkApi(
      ResolveRoomLinkRequestDecoder resolveRoomLinkRequestDecoder,
      RoomStatements roomStatements,
      RequestRouter requestRouter,
      Provisioning provisioning,
      ClusterResolver clusterResolver
  ) {
    mResolveRoomLinkRequestDecoder = resolveRoomLinkRequestDecoder;
    mRoomStatements = roomStatements;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
  }

  @Override
  public Answer execute(Request request)
      throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {

    // Forwarding below sets the partial flag to false, so the target server runs this same full
    // path and finds itself local. A partial request has no handling here.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }
    ResolveRoomLinkRequest resolveRoomLinkRequest =
        mResolveRoomLinkRequestDecoder.decode(request.getBody());

    Container bodyAnswer = new ContainerImpl();

    String conversationId;

    // Any RuntimeException from decoding becomes a 400 hash_could_not_be_decoded; the reason goes
    // only to the debug log.
    try {
      conversationId = TeamUtils.decodeUuidHash(resolveRoomLinkRequest.getHash());
    } catch (RuntimeException rte) {
      ZELog.chat.debug("Could not decode room hash: " + rte.getMessage());
      return new BadRequestException("hash_could_not_be_decoded", "Hash could not be decoded")
          .fillRequestAnswer(request);
    }

    // A hash that decodes to a single-conversation id gets a 400, so links resolve only to
    // group-style rooms.
    if(TeamUtils.isSingleConversationId(conversationId)) {
      return new BadRequestException("invalid_conversation_type",
          "Invalid conversation type error for " + conversationId).fillRequestAnswer(request);
    }

    Optional<String> server = mClusterResolver.resolveRoom(conversationId);

    if (server.hasValue()) {
      // Compares the local server name with the resolved name; only an exact string match is
      // treated as local.
      if (mProvisioning.getLocalServer().getName().equals(server.get())) {
        Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);

        if (roomType.hasValue()) {
          // The answer holds the room type as returned by toTeam() and the decoded conversation
          // id.
          bodyAnswer.putString("conversation_type", roomType.get().toTeam());
          bodyAnswer.putString("conversation_id", conversationId);

          return request.answer(200, bodyAnswer);
        } else {
          // The room resolved to this server but has no stored type, so a 404 comes back rather
          // than a forward.
          return new NotFoundException("room_type_not_found", "Room type not found")
              .fillRequestAnswer(request);
        }
      } else {
        // The local server name goes in as the second argument and the body is unchanged. The
        // remote answer is passed through from(request) before it is returned.
        return mRequestRouter.processRequest(new Request(
            server.get(),
            mProvisioning.getLocalServer().getName(),
            request.getUserId(),
            request.getApiVersion(),
            request.getApiName(),
            false,
            request.getBody())).from(request);
      }
    } else {
      // Uses server_not_found, while ResetRoomHashApi answers room_not_found when the same lookup
      // fails.
      return new NotFoundException("server_not_found", "Room server not found")
          .fillRequestAnswer(request);
    }
  }
}

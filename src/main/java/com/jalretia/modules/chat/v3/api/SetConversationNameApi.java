/*
 * Renames a group-type conversation and broadcasts the change. The conversation id is resolved to
 * its owning cluster server. Requests for another server are relayed there, an unresolved room
 * throws ServiceUnavailableException, and single conversations are rejected with 400. On the
 * owning server the sender must be an owner (for channels, an owner of the parent space); the name
 * is then stored and a ConversationNameChanged message is persisted and sent as a "new_message"
 * event to each room member. An internal "conversation_name_modified" event follows, and the reply
 * is the result of a local getConversation request for the same conversation.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class SetConversationNameApi implements Api
{
  private final RequestRouter mRequestRouter;
  private final RoomStatements mRoomStatements;
  private final Provisioning mProvisioning;
  private final ClusterResolver mClusterResolver;
  private final EventRouter mEventRouter;
  private final ImMessageStatements mImMessageStatements;
  private final Clock mClock;
  private final MessageConverter mMessageConverter;

  @Inject
  public SetConversationNameApi(RequestRouter requestRouter,
    RoomStatements roomStatements,
    Provisioning provisioning,
                                ClusterResolver ClusterResolver,
    EventRouter eventRouter,
    ImMessageStatements imMessageStatements,
    Clock clock,
    MessageConverter messageConverter)
  {
    mRequestRouter = requestRouter;
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
    mClusterResolver = ClusterResolver;
    mEventRouter = eventRouter;
    mImMessageStatements = imMessageStatements;
    mClock = clock;
    mMessageConverter = messageConverter;
  }

  @Override
  public Answer execute(Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Partial requests are not supported and fail with an unchecked exception rather than an error
    // answer.
    if (request.isPartial()) {
      throw new UnsupportedOperationException();
    }

    String newName = request.getBody().getString("name");
    String conversationId = request.getBody().getString("conversation_id");

    boolean isSingleConversation = TeamUtils.isSingleConversationId(conversationId);
    if (!isSingleConversation)
    {
      Optional<String> server = mClusterResolver.resolveRoom(conversationId);

      if (server.hasValue()) {
        if (mProvisioning.getLocalServer().getName().equals(server.get())) {
          // The room type selects both the room-info lookup and the ownership rule below.
          Optional<RoomType> roomTypeOptional = mRoomStatements.getRoomType(conversationId);
          RoomType roomType = roomTypeOptional.get();
          Optional<RoomStatements.RoomInfo> roomInfoOptional = mRoomStatements.getRoomInfo(conversationId, roomType);
          if(!roomInfoOptional.hasValue())
          {
            return new NotFoundException("room_info_not_found", "Room info for " + conversationId + " not found " ).fillRequestAnswer(request);
          }

          List<String> owners;
          // Channel owners are those of the space the channel belongs to, taken from the room
          // info's space id; other rooms use their own owner list.
          if(roomType.equals(RoomType.Channel))
          {
            owners = mRoomStatements.getOwners(roomInfoOptional.get().getSpaceId().get());
          }
          else{
            owners = mRoomStatements.getOwners(conversationId);
          }

          // Only these four types can be renamed; any other type falls to default and gets a 400
          // answer, after the owner list has already been loaded.
          switch (roomType)
          {
            case Space:
            case InstantMeeting:
            case Channel:
            case UserRoom:
              if(!owners.contains(request.getUserId()))
              {
                return new ForbiddenException("user_is_not_a_moderator", "User " + request.getUserId() + " is not a moderator of the room " + conversationId).fillRequestAnswer(request);
              }

              // Saved before the message and events are produced, so the later title lookup and
              // the getConversation call run after the new name is stored.
              mRoomStatements.setConversationName(
                conversationId,
                roomType,
                newName);

                // Body for the final getConversation call; it only names the conversation.
                Container answerBody = new ContainerImpl();
                answerBody.putString("conversation_id", conversationId);

                long now = mClock.now();

                // The target type is Space only for Space rooms; Channel, InstantMeeting and
                // UserRoom all use TargetType.Channel.
                ImMessage imMessage = new ImMessage(UUID.randomUUID().toString(),
                  now -1,
                  now -1,
                  EventType.ConversationNameChanged,
                  roomType == RoomType.Space ? TargetType.Space : TargetType.Channel,
                  (short) 0,
                  request.getUserId(), conversationId,
                  false,
                  Optional.empty(),
                  Optional.empty(),
                  newName,
                  "",
                  ""
                  );
                // The message is stored, then converted into the client form embedded in each
                // "new_message" event.
                mImMessageStatements.insert(imMessage);
                Container container = mMessageConverter.convertConversationMessage(conversationId, imMessage);

                Container containerToSend = new ContainerImpl();
                containerToSend.putString("type", "new_message");
                containerToSend.putString("conversation_type", roomType.toTeam());
                containerToSend.putContainer("message", container);

                Set<String> usersThatHaveBuddyMuted = mRoomStatements.
                  getAllUsersThatHasMutedAConversation(conversationId);
                Collection<String> roomMembers = mRoomStatements.getMembers(conversationId);
                // No member is skipped here, so the sender is notified too; muted members still
                // receive the event with the muted flag set.
                for (String member : roomMembers)
                {
                    mEventRouter.notifyEvent(
                      new ChatEvent(
                        Optional.of(request.getUserId()),
                        member, 1, 18,
                        usersThatHaveBuddyMuted.contains(member),
                        containerToSend
                      )
                    );
                }

              // Internal event tagged with this server's name, carrying the conversation id and
              // the room title as TeamUtils computes it after the update.
              Container notificationToSend = new ContainerImpl();
              notificationToSend.putString("type", "conversation_name_modified");
              notificationToSend.putString("conversation_id", conversationId);
              notificationToSend.putString("name", TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, conversationId, roomType));
              mEventRouter.notifyInternalEvent(
                  new InternalChatEvent(
                    mProvisioning.getLocalServer().getName(),
                    1, 18,
                    notificationToSend
                  )
                );
              // The reply is a fresh getConversation answer produced on this server rather than a
              // bare acknowledgement, returned through from(request) for the original request.
              return mRequestRouter.processRequest(
                new Request(
                  mProvisioning.getLocalServer().getName(),
                  mProvisioning.getLocalServer().getName(),
                  request.getUserId(),
                  request.getApiVersion(),
                  "getConversation",
                  false,
                  answerBody
                )
              ).from(request);
            default:
              return new BadRequestException("invalid_conversation_type", "Invalid conversation type " + roomType).fillRequestAnswer(request);
          }

        }
        else
        {
          // Another server owns the room: the request is relayed there unchanged, with this server
          // as origin, and nothing is changed locally.
          Answer answer = mRequestRouter.processRequest(
            new Request(
              server.get(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              request.getApiName(),
              false,
              request.getBody()
            )
          );
          return answer.from(request);
        }
      } else {
        // No server owns the id, so this throws instead of answering 404 as SendWritingStatusApi
        // does.
        throw new ServiceUnavailableException();
      }
    }
    else
    {
      // Single conversations are refused before any cluster lookup.
      return new BadRequestException("invalid_conversation_type", "Cannot set conversation name for a single conversation").fillRequestAnswer(request);
    }
  }
}

/*
 * Sets the topic of a group, space or channel conversation and announces the change. The
 * conversation id is resolved to its owning cluster server. Other servers get the request relayed,
 * an unknown room throws ServiceUnavailableException, and single conversations or other room types
 * get a 400 answer with error "invalid_conversation_type". On the owning server a member who is
 * not temporary may change the topic. The topic is stored, a ConversationTopicChanged message is
 * persisted and pushed as "new_message" to every member, an internal "conversation_name_modified"
 * event is raised, and the caller receives a local getConversation answer.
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
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class SetConversationTopicApi implements Api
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
  public SetConversationTopicApi(RequestRouter requestRouter,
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
    if (request.isPartial())
    {
      throw new UnsupportedOperationException();
    }

    String newTopic = request.getBody().getString("topic");
    String conversationId = request.getBody().getString("conversation_id");

    boolean isSingleConversation = TeamUtils.isSingleConversationId(conversationId);
    if (!isSingleConversation)
    {
      Optional<String> server = mClusterResolver.resolveRoom(conversationId);

      if (server.hasValue())
      {
        if (mProvisioning.getLocalServer().getName().equals(server.get()))
        {
          // Loaded once and used both for the sender's membership check and as the recipient list
          // of the fan-out.
          List<String> requester = mRoomStatements.getMembers(conversationId);

          Optional<RoomType> roomTypeOptional = mRoomStatements.getRoomType(conversationId);
          RoomType roomType = roomTypeOptional.get();
          // No ownership is required here; Group, Space and Channel are allowed, while any other
          // type falls to default.
          switch (roomType)
          {
            case Group:
            case Space:
            case Channel:
            {
              // A present value is an early reply for a sender who fails the group check, and
              // nothing is changed.
              Optional<Answer> answer = TeamUtils.checkUserInGroup(requester, request);
              if (answer.hasValue())
              {
                return answer.get();
              }

              // Even a sender who passes the membership check is refused when listed as a
              // temporary member of the conversation.
              if (mRoomStatements.getTemporaryMembers(conversationId).
                contains(request.getUserId()))
              {
                return new ForbiddenException("user_cannot_change_the_topic", "User " + request.getUserId() + " cannot change the topic of " + conversationId).fillRequestAnswer(request);
              }

              // Saved before the message and events are produced, so the title lookup and
              // getConversation below run after the update.
              mRoomStatements.setConversationTopic(
                conversationId,
                roomType,
                newTopic);

              long now = mClock.now();
              
              // The target type comes from the room type itself, so each allowed type maps to its
              // own TargetType.
              ImMessage imMessage = new ImMessage(UUID.randomUUID().toString(),
                now -1,
                now -1,
                EventType.ConversationTopicChanged,
                roomType.toTargetType(),
                (short) 0,
                request.getUserId(), conversationId,
                false,
                Optional.empty(),
                Optional.empty(),
                newTopic,
                "",
                ""
                );
              mImMessageStatements.insert(imMessage);
              Container container = mMessageConverter.convertConversationMessage(conversationId, imMessage);

              Container containerToSend = new ContainerImpl();
              containerToSend.putString("type", "new_message");
              containerToSend.putString("conversation_type", roomType.toTeam());
              containerToSend.putContainer("message", container);

              Set<String> usersThatHaveBuddyMuted = mRoomStatements.
                getAllUsersThatHasMutedAConversation(conversationId);

              // Every member in the list loaded above is notified, the sender included; muted
              // members get the muted flag.
              for (String roomMember : requester)
              {
                mEventRouter.notifyEvent(
                  new ChatEvent(
                    Optional.of(request.getUserId()),
                    roomMember, 1, 18,
                    usersThatHaveBuddyMuted.contains(roomMember),
                    containerToSend
                  )
                );
              }

              // Same type and fields as the internal event raised after a rename: the conversation
              // id and the current room title.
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

              // Body for the final getConversation call, naming only the conversation; its answer
              // becomes the reply through from(request).
              Container answerBody = new ContainerImpl();
              answerBody.putString("conversation_id", conversationId);
              return mRequestRouter.processRequest(
                new Request(
                  mProvisioning.getLocalServer().getName(), mProvisioning.getLocalServer().getName(),
                  request.getUserId(),
                  request.getApiVersion(),
                  "getConversation",
                  false,
                  answerBody
                )
              ).from(request);
            }
            default:
            {
              // Error reply built directly, with only an error field, rather than through
              // BadRequestException.
              Container answer = new ContainerImpl();
              answer.putString("error", "invalid_conversation_type");
              return request.answer(400, answer);
            }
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
      }
      else
      {
        // No server owns the id, so the request cannot be handled here or relayed.
        throw new ServiceUnavailableException();
      }
    }
    else
    {
      // Single conversations are refused before any cluster lookup, with the same error body as
      // unsupported room types.
      Container answer = new ContainerImpl();
      answer.putString("error", "invalid_conversation_type");
      return request.answer(400, answer);
    }
  }
}

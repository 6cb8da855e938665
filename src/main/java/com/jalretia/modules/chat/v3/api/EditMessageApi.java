/*
 * Edits the text of an existing chat message and broadcasts the change. execute first finds where
 * the message lives: a one-to-one conversation is stored under the other participant's id, a group
 * under its conversation id, and a group resolved to another server is forwarded there. A message
 * missing locally is retried once on the owner's mail host. After membership, authorship,
 * unchanged-text, type, deletion and time-limit checks, it stores a copy with the new text and a
 * new timestamp, converts it, attaches any replied-to message, notifies the members and answers
 * 200.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Containers;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.v3.Team;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.time.Duration;
import java.util.function.Consumer;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class EditMessageApi implements Api
{
  private final ImMessageStatements mImMessageStatements;
  private final RoomStatements      mRoomStatements;
  private final AccountConfig       mAccountConfig;

  private final MessageConverter    mMessageConverter;
  private final Provisioning        mProvisioning;
  private final EventHandler        mEventHandler;
  private final ClusterResolver     mClusterResolver;
  private final RequestRouter       mRequestRouter;
  private final Clock               mClock;

  @Inject
  public EditMessageApi(
    final ImMessageStatements imMessageStatements,
    final MessageConverter messageConverter,
    final Provisioning provisioning,
    final RoomStatements roomStatements,
    final ClusterResolver clusterResolver,
    final RequestRouter requestRouter,
    final EventHandler eventHandler,
    final ConfigProvider configProvider,
    final Clock clock
  )
  {
    mImMessageStatements = imMessageStatements;
    mMessageConverter = messageConverter;
    mProvisioning = provisioning;
    mRoomStatements = roomStatements;
    mClusterResolver = clusterResolver;
    mRequestRouter = requestRouter;
    mEventHandler = eventHandler;
    // The account config is read once here and consulted per requester later for the edit time
    // limit.
    mAccountConfig = configProvider.getAccountConfig();
    mClock = clock;
  }

  @Override
  public Answer execute(
    final Request request
  ) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Requests below API version 9 are treated as an unknown API.
    if (request.getApiVersion() < 9)
    {
      throw new UnknownApi(request.getApiName());
    }
    Container requestBody = request.getBody();

    String conversationId = requestBody.getString("conversation_id");
    // For a single conversation, getBuddy gives the key the messages are stored under; for groups
    // it is replaced just below by the conversation id.
    String dbDestination = TeamUtils.getBuddy(request.getUserId(), conversationId);
    boolean isSingleConversation = TeamUtils.isSingleConversationId(conversationId);

    if (!isSingleConversation)
    {
      dbDestination = conversationId;
      final Optional<String> serverName = mClusterResolver.resolveRoom(conversationId);
      String localServerName = mProvisioning.getLocalServer().getName();

      // There are three outcomes: the room resolves to another server and the body is forwarded
      // there with partial set to false, the room does not resolve and the answer is 404, or the
      // room is local and handling continues.
      if (serverName.hasValue() && !localServerName.equals(serverName.get()))
      {
        return mRequestRouter
          .processRequest(new Request(
            serverName.get(),
            localServerName,
            request.getUserId(),
            request.getApiVersion(),
            request.getApiName(),
            false,
            requestBody
          ))
          .from(request);
      }
      else if (!serverName.hasValue())
      {
        ContainerImpl answer = new ContainerImpl();
        answer.putString("error", "not_found");
        answer.putString("__debug_info", "Group not found");
        return request.answer(404, answer);
      }
    }

    Optional<ImMessage> message = mImMessageStatements.getMessage(dbDestination, requestBody.getString("message_id"));
    Account requester = mProvisioning.assertAccountById(request.getUserId());

    if (!message.hasValue())
    {
      // The partial flag limits this to one hop, because the retry sent to the owner's mail host
      // carries true, so a miss there ends in 404 instead of another forward.
      boolean retryOnOwnerServer = !request.isPartial();

      if (retryOnOwnerServer)
      {
        // For a group, dbDestination is the conversation id, so this retry only happens when an
        // account with that id exists.
        Account buddyAccount = mProvisioning.getAccountById(dbDestination);
        if( buddyAccount != null )
        {
          return mRequestRouter
            .processRequest(new Request(
              buddyAccount.getMailHost(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              request.getApiName(),
              true,
              requestBody
            ))
            .from(request);
        }
      }

      ContainerImpl answer = new ContainerImpl();
      answer.putString("error", "not_found");
      answer.putString("__debug_info", "Message not found");
      return request.answer(404, answer);
    }

    if (!isSingleConversation)
    {
      // A present result from the membership check is the rejection, and it is returned as is.
      Optional<Answer> answerOptional = TeamUtils.checkUserInGroup(mRoomStatements.getMembers(dbDestination), request);
      if (answerOptional.hasValue())
      {
        return answerOptional.get();
      }
    }

    //Can't edit other people's messages
    if (!message.get().getSender().equals(request.getUserId()))
    {
      ContainerImpl answer = new ContainerImpl();
      answer.putString("error", "not_allowed");
      answer.putString("__debug_info", "Can't edit other people's messages");
      return request.answer(403, answer);
    }

    // This equality test comes before the type, deletion and time checks, so resubmitting
    // unchanged text answers 204 even for a message that could no longer be edited.
    if( message.get().getText().equals(requestBody.getString("text")) )
    {
      return request.answer(204, Containers.emptyContainer());
    }

    //Message type not allowed to be edited or the message is deleted
    if (!Team.Config.sAllowedEditMessageTypes.contains(message.get().getEventType()) || message.get().isDeleted())
    {
      ContainerImpl answer = new ContainerImpl();
      answer.putString("error", "bad_request");
      answer.putString("__debug_info", "Wrong message type");
      return request.answer(400, answer);
    }
    //Can't edit after the time limit
    else if ( Duration.ofMillis(mClock.now() - message.get().getSentTimestamp()).toMinutes() >=
              mAccountConfig.getTeamEditMessageTimeLimit(requester)
    )
    {
      // The elapsed time is truncated to whole minutes before the comparison: a message sent 90
      // seconds ago counts as 1 minute, so a limit of 1 already rejects it, and a limit of 0
      // rejects every edit.
      ContainerImpl answer = new ContainerImpl();
      answer.putString("error", "not_allowed");
      answer.putString("__debug_info", "Can't edit message after the time limit");
      return request.answer(403, answer);
    }


    // The stored copy keeps every field of the original, including the sent timestamp, sender and
    // reactions, and changes only the second timestamp, set to now, and the text.
    final ImMessage newMessage = new ImMessage(
      message.get().getId(),
      message.get().getSentTimestamp(),
      mClock.now(),
      message.get().getEventType(),
      message.get().getTargetType(),
      message.get().getIndexStatus(),
      message.get().getSender(),
      message.get().getDestination(),
      message.get().isDeleted(),
      message.get().getRepliedTo(),
      message.get().getForwardedFrom(),
      requestBody.getString("text"),
      message.get().getReactions(),
      message.get().getTypeExtrainfo()
    );

    // The update is written before any notification, so members are only told about an edit that
    // is already stored.
    mImMessageStatements.update(newMessage);

    Container eventWrapping = new ContainerImpl();
    eventWrapping.putString("type", "edited_message");

    Container convertedMessage = mMessageConverter.convertConversationMessage(
      conversationId,
      newMessage
    );

    if(newMessage.getRepliedTo().hasValue())
    {
      // The replied-to message is fetched through the router with API version 9. If none comes
      // back, a stub with type not_found, the replied id, this conversation and the current time
      // is used, so in this branch the converted message always gets a replied_to entry.
      TeamUtils.retrieveMessage(
        newMessage.getRepliedTo().get(),
        conversationId,
        request.getUserId(),
        9,
        mRequestRouter,
        mProvisioning
      ).getFirst().ifPresentOrElse(
        (Consumer<Container>) repliedMessage -> convertedMessage.putContainer(
          "replied_to",
          repliedMessage
        ), () -> {
          final Container stubRepliedMessage = new ContainerImpl();
          stubRepliedMessage.putString("id", newMessage.getRepliedTo().get());
          stubRepliedMessage.putString("type", "not_found");
          stubRepliedMessage.putString("conversation_id", conversationId);
          stubRepliedMessage.putLong("date", mClock.now());
          convertedMessage.putContainer("replied_to", stubRepliedMessage);
        }
      );
    }

    if (isSingleConversation)
    {
      eventWrapping.putContainer("message", convertedMessage);
      // Single conversations and rooms go through different notifiers. Both send the converted
      // message under message with type edited_message, and the room path first looks up the room
      // type it needs.
      mEventHandler.notifyMembersSingleChatEvent(
        request.getUserId(),
        conversationId,
        "edited_message",
        eventWrapping,
        1,
        18
      );
    }
    else
    {
      RoomType roomType = mRoomStatements.getRoomType(conversationId).get();

      eventWrapping.putContainer("message", convertedMessage);
      mEventHandler.notifyMembersEvent(
        request.getUserId(),
        conversationId,
        roomType,
        "edited_message",
        eventWrapping,
        3,
        18
      );
    }

    // The reply carries the same converted message object that was sent to the members, including
    // replied_to.
    return request.answer(200, convertedMessage);
  }
}

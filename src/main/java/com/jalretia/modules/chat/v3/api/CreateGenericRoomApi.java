/*
 * Runs the shared two-hop flow for creating rooms, with a RoomCreator supplying type-specific
 * validation, storage, routing and parent. On the first hop, the request is forwarded as partial
 * to the creator's target host, and a user-room join is recorded for the returned id when that
 * host answers 200. On the partial hop, the flow validates, creates the room and stores a
 * ConversationCreated message. It then invites and subscribes internal users, subscribes the
 * creator, and pushes a new_message event to members and to any space members. Finally it
 * announces the room, runs a local inviteToConversation pass and returns the local getConversation
 * answer.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

public class CreateGenericRoomApi {

  private final RoomStatements       mRoomStatements;
  private final ImMessageStatements  mImMessageStatements;
  private final RequestRouter        mRequestRouter;
  private final Provisioning         mProvisioning;
  private final EventRouter          mEventRouter;
  /**
   * Turns the stored ConversationCreated message into the message payload of the new_message
   * event.
   */
  private final MessageConverter     mMessageConverter;
  private final Clock                mClock;

  @Inject
  public CreateGenericRoomApi(
     final RoomStatements roomStatements,
     final ImMessageStatements imMessageStatements,
     final RequestRouter requestRouter,
     final Provisioning provisioning,
     final EventRouter eventRouter,
     final MessageConverter messageConverter,
     final Clock clock
  ) {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mEventRouter = eventRouter;
    mMessageConverter = messageConverter;
    mClock = clock;
  }

  public Answer execute(
     final Request request,
     final RoomCreator roomCreator
  ) throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException {
    // Partial means this request was forwarded to the host chosen by getTargetHost, so the room is
    // created here.
    if(request.isPartial()) {
      // A validation answer ends the call before any room, message or subscription is written.
      final Optional<Answer> validationAnswer = roomCreator.validate(request);
      if (validationAnswer.hasValue()) {
        return validationAnswer.get();
      }

      final String conversationId = roomCreator.create(request);

      final long now = mClock.now();

      // Both timestamps are now - 1, so the marker comes before the subscriptions and events
      // written later at now. The room id is the destination, and the target type comes from the
      // room type.
      final ImMessage conversationCreatedMessage = new ImMessage(
         UUID.randomUUID().toString(),
         now - 1,
         now - 1,
         EventType.ConversationCreated,
         roomCreator.getRoomType().toTargetType(),
         (short) 0,
         request.getUserId(),
         conversationId,
         false,
         Optional.empty(),
         Optional.empty(),
         "",
         "",
         "");
      mImMessageStatements.insert(
         conversationCreatedMessage
      );
      // Ids with no matching account are skipped quietly; the rest are asked, on their own mail
      // host, to add a join only.
      final List<String> invitedInternalUserIds = TeamUtils.extractInternalUserIds(mProvisioning, request);
      final LinkedList<String> validMembers = new LinkedList<>();
      for (final String userId : invitedInternalUserIds) {
        final Account invited = mProvisioning.getAccountById(userId);
        if (invited == null) {
          continue;
        }
        final Container requestBody = new ContainerImpl();
        requestBody.putString("conversation_id", conversationId);
        requestBody.putString("user_id", userId);
        requestBody.putBoolean("only_add_join", true);
        final Answer inviteAnswer = mRequestRouter.processRequest(new Request(
           invited.getMailHost(),
           mProvisioning.getLocalServer()
              .getName(),
           request.getUserId(),
           request.getApiVersion(),
           "inviteToConversation",
           true,
           requestBody
        ));

        // When an invite returns non-200, only a warning is logged, and that user gets no
        // subscription and no event from this loop.
        if (inviteAnswer.getHttpStatus() != 200) {
          ZELog.chat.warn("The user " + userId + " was not invited due to internal communication error.");
          continue;
        }

        // Accepted invitees are subscribed with the current time and the same flag values used for
        // the creator below.
        mRoomStatements.insertSubscription(
           conversationId,
           userId,
           Optional.of(mClock.now()),
           Optional.empty(),
           Optional.of(Boolean.FALSE),
           Optional.of(Boolean.TRUE),
           Optional.of(false)
        );
        validMembers.add(userId);
      }
      // The creator is added and subscribed whatever happened to the invites.
      validMembers.add(request.getUserId());

      mRoomStatements.insertSubscription(
         conversationId,
         request.getUserId(),
         Optional.of(mClock.now()),
         Optional.empty(),
         Optional.of(Boolean.FALSE),
         Optional.of(Boolean.TRUE),
         Optional.of(false)
      );

      final Container eventWrapping = new ContainerImpl();
      eventWrapping.putString("type", "new_message");
      eventWrapping.putString("conversation_type", roomCreator.getRoomType().toTeam());
      eventWrapping.putContainer(
         "message",
         mMessageConverter.convertConversationMessage(conversationId, conversationCreatedMessage));

      // The set removes duplicates, so a user who is both invited and a space member gets one
      // event.
      final Set<String> toNotify = new HashSet<>(validMembers);
      // Only requests carrying space_id (channels) also notify every member of the parent space.
      if (request.getBody().has("space_id")) {
        toNotify.addAll(mRoomStatements.getMembers(request.getBody().getString("space_id")));
      }
      for (final String member : toNotify) {
        mEventRouter.notifyEvent(
           new ChatEvent(
              Optional.of(request.getUserId()),
              member,
              1,
              18,
              false,
              eventWrapping
           )
        );
      }

      // Receives the creator's parent, which is empty for rooms without one.
      TeamUtils.notifyNewRoom(
         roomCreator.getParenConversation(request),
         conversationId,
         mProvisioning,
         mEventRouter
      );

      // A second, local inviteToConversation pass carries the original invite lists, with an empty
      // list when a key is absent.
      Container requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);
      requestBody.putListString(
         "invited_emails",
         request.getBody().optListString("invited_emails", Collections.emptyList())
      );
      requestBody.putListString(
         "invited_user_ids",
         request.getBody().optListString("invited_user_ids", Collections.emptyList())
      );

      // invited_users is forwarded only for API version 18 and above.
      if (request.getApiVersion() >= 18) {
        requestBody.putListContainer(
           "invited_users",
           request.getBody().optListContainer("invited_users", Collections.emptyList())
        );
      }

      Answer answer = mRequestRouter.processRequest(new Request(
         mProvisioning.getLocalServer().getName(),
         mProvisioning.getLocalServer().getName(),
         request.getUserId(),
         request.getApiVersion(),
         "inviteToConversation",
         false,
         requestBody
      ));

      // A failed invite pass is only logged; the room still exists and getConversation is still
      // returned.
      if (answer.getHttpStatus() != 200) {
        ZELog.chat.warn("Error while inviting users.");
      }

      // A fresh body so the invite lists are not sent to getConversation.
      requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);

      return mRequestRouter.processRequest(new Request(
         mProvisioning.getLocalServer().getName(),
         mProvisioning.getLocalServer().getName(),
         request.getUserId(),
         request.getApiVersion(),
         "getConversation",
         false,
         requestBody
      )).from(request);
    } else {
      // First hop: the room is not created here but on the host the creator picks.
      final Optional<String> targetHost = roomCreator.getTargetHost(request);
      if(!targetHost.hasValue()) {
        final Container error = new ContainerImpl();
        error.putString("error", "not_found");
        // No host means 404 not_found, and nothing is forwarded or stored.
        return request.answer(404, error);
      }
      final Answer answer = mRequestRouter.processRequest(new Request(
         targetHost.get(),
         mProvisioning.getLocalServer().getName(),
         request.getUserId(),
         request.getApiVersion(),
         request.getApiName(),
         true,
         request.getBody()
      )).from(request);
      if (answer.getHttpStatus() == 200) {
          // The id field of the forwarded answer is taken as the new room id, and the join is
          // recorded on this server only after a 200.
          mRoomStatements.insertUserRoomJoin(answer.getBody().getString("id"), request.getUserId());
      }
      return answer;
    }

  }

  /**
   * Validate returns an answer to stop or empty to continue; create stores the room and returns
   * its id. getTargetHost is used only on the first hop, and getParenConversation only on the
   * partial hop.
   */
  public interface RoomCreator {

    Optional<Answer> validate(
        Request request
    ) throws TimeoutError,
        SQLException,
        ServiceUnavailableException;

    RoomType getRoomType();

    String create(
        Request request
    ) throws TimeoutError,
        SQLException,
        ServiceUnavailableException;

    Optional<String> getTargetHost(
        Request request
    ) throws TimeoutError,
        SQLException,
        ServiceUnavailableException;

    Optional<String> getParenConversation(
        Request request
    ) throws TimeoutError,
        SQLException,
        ServiceUnavailableException;
  }
}

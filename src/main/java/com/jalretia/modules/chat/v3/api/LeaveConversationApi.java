/*
 * Removes a user from a conversation across the cluster. A non-partial call validates the
 * conversation and forwards a partial copy to the server that owns the room. That partial call
 * checks membership and ownership rules, leaves child conversations through the local request
 * router, and asks the caller's origin server to drop its join record. It then deletes the user's
 * per-conversation rows, stores a member-left message and notifies the remaining members. Partial
 * requests flagged only_remove_join just delete one join row; they are how the owning server
 * reaches back to the origin server.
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
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

public class LeaveConversationApi implements Api
{
  private final ImMessageStatements mImMessageStatements;
  private final RequestRouter       mRequestRouter;
  private final EventRouter         mEventRouter;
  private final Provisioning        mProvisioning;
  private final RoomStatements      mRoomStatements;
  private final ClusterResolver     mClusterResolver;
  private final MessageConverter    mMessageConverter;
  private final Clock               mClock;
  private final EventHandler        mEventHandler;
  private final UserProvider        mUserProvider;

  @Inject
  public LeaveConversationApi(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    RequestRouter requestRouter,
    EventRouter eventRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    MessageConverter messageConverter,
    Clock clock,
    EventHandler eventHandler,
    UserProvider userProvider
  )
  {
    mRoomStatements = roomStatements;
    mImMessageStatements = imMessageStatements;
    mRequestRouter = requestRouter;
    mEventRouter = eventRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mMessageConverter = messageConverter;
    mClock = clock;
    mEventHandler = eventHandler;
    mUserProvider = userProvider;
  }

  @Override
  public Answer execute(
    Request request
  )
    throws TimeoutError,
           SQLException,
           ServiceUnavailableException,
           ContainerDecoderException
  {
    // conversation_id is read with getString in both branches. userId is the requester, not the
    // body's user_id; only the only_remove_join path uses user_id.
    final String conversationId = request.getBody().getString("conversation_id");
    final String userId = request.getUserId();

    // Partial requests are the internal form this class builds itself: the forward at the end, the
    // child cascade and the join-removal call.
    if (request.isPartial())
    {
      if (request.getBody().optBoolean("only_remove_join", false))
      {
        // This targets the body's user_id rather than the requester and skips every membership and
        // owner check. It is reached by the request built further down with only_remove_join set.
        mRoomStatements.removeUserRoomJoin(conversationId, request.getBody().getString("user_id"));
        return request.answer(200, new ContainerImpl());
      }

      final UserProvider.User user;
      try
      {
        user = mUserProvider.getUserById(userId);
      }
      catch (NoSuchAccountException e)
      {
        return new NotFoundException("user_not_found", "User " + userId + " was not found").fillRequestAnswer(request);
      }

      // Captured once before the child cascade, so both timestamps of the member-left message are
      // identical.
      final long now = mClock.now();

      final Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);
      if (!roomType.hasValue())
      {
        final Container body = new ContainerImpl();
        body.putString("error", "not_found");
        return request.answer(404, body);
      }
      final List<String> members = mRoomStatements.getMembers(conversationId);

      // A non-member gets 403 before any owner check, so leaving a conversation twice fails
      // instead of silently succeeding.
      if (!members.contains(userId))
      {
        final Container container = new ContainerImpl();
        container.putString("error", "not_allowed");
        return request.answer(403, container);
      }

      // The else-if pairs with this whole condition. Below version 13, a space refuses only its
      // sole owner, whatever the member count, and never cascades; from 13 on, spaces take the
      // room path below. Example: version 12, a space with owners [u] and requester u gives
      // last_owner_cannot_leave_space.
      if (request.getApiVersion() < 13 && RoomType.Space.equals(roomType.get()))
      {
        final List<String> owners = mRoomStatements.getOwners(conversationId);

        if (owners.size() == 1 && owners.contains(userId))
        {
          final Container container = new ContainerImpl();
          container.putString("error", "last_owner_cannot_leave_space");
          return request.answer(403, container);
        }
      }
      // Channels skip the last-owner check and the cascade to child conversations
      else if (!RoomType.Channel.equals(roomType.get()))
      {
        final List<String> owners = mRoomStatements.getOwners(conversationId);

        // The members are read again here, and the last owner is refused only when someone else
        // would remain. Example: members [u, v] and owners [u] with requester u gives 403; members
        // [u] and owners [u] passes, so a lone owner may leave.
        if (mRoomStatements.getMembers(conversationId).size() > 1 && owners.size() == 1 && owners.contains(userId))
        {
          final Container container = new ContainerImpl();
          container.putString("error", "last_owner_cannot_leave_room");
          return request.answer(403, container);
        }

        final List<Request> allRequests = new ArrayList<>();

        // Each child conversation gets a partial request for the same user and API, sent to the
        // local server, so it re-enters this branch and may cascade further. All children are sent
        // together through processRequests, and their answers are not inspected.
        for (String childrenConversationId : mClusterResolver.explodeChildren(conversationId))
        {
          final Container childDelete = new ContainerImpl();
          childDelete.putString("conversation_id", childrenConversationId);

          allRequests.add(new Request(
            mProvisioning.getLocalServer().getName(),
            mProvisioning.getLocalServer().getName(),
            userId,
            request.getApiVersion(),
            request.getApiName(),
            true,
            childDelete
          ));
        }

        if (!allRequests.isEmpty())
        {
          mRequestRouter.processRequests(allRequests);
        }
      }

      // Membership is re-read after the cascade instead of reusing members. If the user is no
      // longer listed, the cleanup below is skipped and the call still returns 200.
      final HashSet<String> currentMembers = new HashSet<>(mRoomStatements.getMembers(conversationId));

      if (currentMembers.contains(userId))
      {
        final Container requestBody = new ContainerImpl();
        requestBody.putString("conversation_id", conversationId);
        requestBody.putString("user_id", userId);
        requestBody.putBoolean("only_remove_join", true);

        // Sent to the server the request came from with only_remove_join set, so that server
        // deletes its own join row for this user through the early branch above.
        final Answer answerSource = mRequestRouter.processRequest(new Request(
          request.getFromServer(),
          mProvisioning.getLocalServer().getName(),
          userId,
          request.getApiVersion(),
          request.getApiName(),
          true,
          requestBody
        ));

        // A failed remote removal is only logged; the local cleanup still runs.
        if (answerSource.getHttpStatus() != 200)
        {
          ZELog.chat.warn("The user " + userId + " was not removed due to " +
                          "internal communication error for server " + request.getFromServer());
        }

        // From version 13 on, the user is also removed as owner through a non-partial
        // removeConversationOwner call. Version 17 and later send the id as a one-element user_ids
        // list and earlier versions as user_id, so version 15 sends user_id.
        if (request.getApiVersion() >= 13)
        {
          final Container eventBody = new ContainerImpl();
          eventBody.putString("conversation_id", conversationId);
          if (request.getApiVersion() >= 17)
          {
            eventBody.putListString("user_ids", Collections.singletonList(userId));
          }
          else
          {
            eventBody.putString("user_id", userId);
          }

          mRequestRouter.processRequest(new Request(
            mProvisioning.getLocalServer().getName(),
            mProvisioning.getLocalServer().getName(),
            userId,
            request.getApiVersion(),
            "removeConversationOwner",
            false,
            eventBody
          ));
        }

        // These five deletions clear the user's subscription, join, cleared-history, mute and
        // queue rows for this conversation, all before the title below is computed.
        mRoomStatements.removeSubscription(conversationId, userId);
        mRoomStatements.removeUserRoomJoin(conversationId, userId);
        mRoomStatements.removeClearedConversation(userId, conversationId);
        mRoomStatements.unmuteConversation(userId, conversationId);
        mRoomStatements.removeQueuedUser(userId, conversationId);

        ZELog.chat.info(user.getName() + " left " + roomType.get().toString()+ " " + conversationId);

        // The title is computed after the rows above are gone, so it reads the room's state after
        // the leave.
        final Container event = new ContainerImpl();
        event.putString("type", "conversation_name_modified");
        event.putString("conversation_id", conversationId);
        event.putString(
          "name", TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, conversationId, roomType.get())
        );

        mEventRouter.notifyInternalEvent(new InternalChatEvent(
          mProvisioning.getLocalServer().getName(), 1, 18, event
        ));

        final Container extraInfo = new ContainerImpl();
        extraInfo.putString("email", user.getName());
        extraInfo.putString("id", user.getId());
        extraInfo.putString("name", user.getDisplayName());
        // The member-left record has a random UUID as its id and carries the leaver's email, id
        // and display name as JSON extra info. It is stored first, then converted and pushed to
        // members as new_message together with the room's team type.
        final ImMessage memberLeftMessage = new ImMessage(
          UUID.randomUUID().toString(),
          now,
          now,
          EventType.ConversationMemberLeft,
          roomType.get().toTargetType(),
          (short) 0,
          userId,
          conversationId,
          false,
          Optional.empty(),
          Optional.empty(),
          "",
          "",
          extraInfo.toJsonString()
        );
        mImMessageStatements.insert(memberLeftMessage);
        final Container convertedMessage = mMessageConverter.convertConversationMessage(conversationId, memberLeftMessage);
        final Container eventWrapping = new ContainerImpl();
        eventWrapping.putString(
          "conversation_type", roomType.get().toTeam()
        );
        eventWrapping.putContainer("message", convertedMessage);
        mEventHandler.notifyMembersEvent(userId, conversationId, roomType.get(), "new_message", eventWrapping, 1, 18);
      }

      final Container requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);

      return request.answer(200, new ContainerImpl());
    }

    // On the non-partial path, the answer of the first failing check is returned as is, before any
    // server is resolved.
    final Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
      TeamUtils.checkNotOneToOneConversation(conversationId, request),
      TeamUtils.checkRoomExists(mClusterResolver, conversationId, request)
    );
    if (possibleErrors.hasValue())
    {
      return possibleErrors.get();
    }

    // The owning server receives a partial request carrying only conversation_id, so other body
    // fields are dropped; the user id comes from this request.
    final Optional<String> destinationServer = mClusterResolver.resolveRoom(conversationId);

    final Container forwardBody = new ContainerImpl();
    forwardBody.putString("conversation_id", conversationId);

    return mRequestRouter.processRequest(new Request(
      destinationServer.get(),
      mProvisioning.getLocalServer().getName(),
      userId,
      request.getApiVersion(),
      request.getApiName(),
      true,
      forwardBody
    )).from(request);
  }
}

/*
 * Removes the listed users from a conversation in two phases. A non-partial call validates the
 * conversation, resolves its server, sends a partial kick for each child conversation, and then a
 * partial kick for the conversation itself to that server. The partial call on the room's server
 * checks that the requester is an owner. For each listed current member other than the requester,
 * it ends their meeting sessions, removes their ownership and per-user room state, and asks the
 * user's own server to drop the join. It then stores a "member kicked" message and notifies the
 * members. Afterwards it sends space emails, broadcasts the recomputed room title and answers with
 * the result of getConversation.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.email.TeamEmailFactory;
import com.jalretia.modules.chat.v3.email.TeamEmailNotification;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingCriteria;
import com.jalretia.modules.chat.v3.server.db.sql.meetings.MeetingRepository;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.notifications.InternalChatEvent;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.services.ClusterResolver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

public class KickFromConversationApi implements Api
{
  private final ImMessageStatements mImMessageStatements;
  private final RequestRouter                mRequestRouter;
  private final EventRouter                  mEventRouter;
  private final Provisioning                 mProvisioning;
  private final ClusterResolver              mClusterResolver;
  private final RoomStatements               mRoomStatements;
  private final MessageConverter             mMessageConverter;
  /**
   * Supplies the timestamp of each stored "member kicked" message.
   */
  private final Clock                        mClock;
  private final TeamEmailNotification        mTeamEmailNotification;
  private final TeamEmailFactory             mTeamEmailFactory;
  private final MeetingRepository            mMeetingRepository;
  private final MeetingsApplicationHandler   mMeetingsApplicationHandler;
  private final UserProvider                 mUserProvider;

  @Inject
  public KickFromConversationApi(
    RoomStatements roomStatements,
    ImMessageStatements imMessageStatements,
    RequestRouter requestRouter,
    EventRouter eventRouter,
    Provisioning provisioning,
    ClusterResolver clusterResolver,
    MessageConverter messageConverter,
    Clock clock,
    TeamEmailNotification teamEmailNotification,
    TeamEmailFactory teamEmailFactory,
    MeetingRepository meetingRepository,
    MeetingsApplicationHandler meetingApplicationHandler,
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
    mTeamEmailNotification = teamEmailNotification;
    mTeamEmailFactory = teamEmailFactory;
    mMeetingRepository = meetingRepository;
    mMeetingsApplicationHandler = meetingApplicationHandler;
    mUserProvider = userProvider;
  }

  @Override
  public Answer execute(Request request
  ) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // "conversation_id" is required in every variant of the request, including the join-only
    // sub-request.
    String conversationId = request.getBody().getString("conversation_id");
    if (request.isPartial())
    {
      // Sub-request this class sends to a kicked user's own server. It only deletes the join row
      // and performs no owner or room-type checks.
      if ( request.getBody().optBoolean("only_remove_join", false))
      {
        mRoomStatements.removeUserRoomJoin(request.getBody().getString("conversation_id"), request.getBody().getString("user_id"));
        return request.answer(200, new ContainerImpl());
      }

      Optional<RoomType> roomType = mRoomStatements.getRoomType(conversationId);

      if (!roomType.hasValue()) {
        return (new NotFoundException("room_type_not_found", "Room type not found")).fillRequestAnswer(request);
      }

      // Group rooms can be kicked from only from API version 13. For example, a version 12 request
      // on a Group room gets "invalid_conversation_type".
      if (request.getApiVersion() < 13 && RoomType.Group.equals(roomType.getValue())) {
        return (new BadRequestException("invalid_conversation_type", "Invalid conversation type " + roomType.getValue()))
            .fillRequestAnswer(request);
      }

      // Check the requesting user is a moderator of the room

      List<String> owners;
      // Channels take their moderators from the parent space's owners. Both get() calls expect a
      // channel to have room info and a space id.
      if (roomType.get().equals(RoomType.Channel)) {
        Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(conversationId, RoomType.Channel);
        owners = mRoomStatements.getOwners(roomInfo.get().getSpaceId().get());
      } else {
        owners = mRoomStatements.getOwners(conversationId);
      }

      if(!owners.contains(request.getUserId()))
      {
        return (new ForbiddenException("user_is_not_a_moderator", "User " + request.getUserId() + " is not a moderator of the room"))
            .fillRequestAnswer(request);
      }

      // Snapshot taken before any removal and never refreshed. It filters the targets and is also
      // the recipient list for every notification, so kicked users still receive the message about
      // their own kick.
      List<String> currentMembers = mRoomStatements.getMembers(conversationId);
      // May be null; it is used only to pick the name shown in the log line.
      Account requester = mProvisioning.getAccountById(request.getUserId());

      for(String targetId : request.getBody().getListString("kicked_user_ids"))
      {
        // Ids that are not members, and the requester's own id, are skipped without any error in
        // the answer.
        if( !currentMembers.contains(targetId)
            || request.getUserId().equals(targetId)
        )
        {
          continue;
        }
        UserProvider.User user;
        try
        {
          user = mUserProvider.getUserById(targetId);
        }
        catch (NoSuchAccountException exception)
        {
          // Ids with no user account are skipped silently as well.
          continue;
        }

        String userId = user.getId();

        // From version 17, the kicked user's sessions in the room's meeting are removed first. An
        // SQLException is only logged, and the kick continues.
        if ( request.getApiVersion() >= 17 )
        {
          mMeetingRepository.findBy(MeetingCriteria.newCriteria().withRoomId(conversationId).build()).ifPresent(meeting -> {
            try
            {
              mMeetingsApplicationHandler.removeAllSessions(request.getUserId(), meeting.getId(), userId);
            }
            catch (SQLException e)
            {
              ZELog.chat.info("Error while kicking " + userId + " from meeting " + meeting.getId() + ": " + e.getMessage());
              ZELog.chat.debug(ZEUtils.exceptionToString(e));
            }
          });
        }

        // An owner is first demoted through a local "removeConversationOwner" request, whose
        // answer is not checked.
        if ( owners.contains(userId) ) {
          Container requestBody = new ContainerImpl();
          requestBody.putString("conversation_id", conversationId);
          requestBody.putListString("user_ids", Collections.singletonList(userId));
          mRequestRouter.processRequest(new Request(
              mProvisioning.getLocalServer().getName(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              "removeConversationOwner",
              false,
              requestBody
          ));
        }
        // Removes the room-side state held for this user: subscription, cleared marker, mute and
        // queue entry.
        mRoomStatements.removeSubscription(conversationId, userId);
        mRoomStatements.removeClearedConversation(userId, conversationId);
        mRoomStatements.unmuteConversation(userId, conversationId);
        mRoomStatements.removeQueuedUser(userId, conversationId);

        // The join row lives on the user's own server, so a partial "only_remove_join" request is
        // sent there. It is handled by the branch at the top of execute.
        Container requestBody = new ContainerImpl();
        requestBody.putString("conversation_id", conversationId);
        requestBody.putString("user_id", userId);
        requestBody.putBoolean("only_remove_join", true);
        Answer answer = mRequestRouter.processRequest(
            new Request(
                user.getServerName(),
                mProvisioning.getLocalServer().getName(),
                request.getUserId(),
                request.getApiVersion(),
                request.getApiName(),
                true,
                requestBody
            ));

        // A failed join removal is only logged; the rest of the kick, including the message and
        // notifications, still proceeds.
        if (answer.getHttpStatus() != 200)
        {
          ZELog.chat.warn("The user " + userId + " was not kicked due to internal communication error.");
        }

        ZELog.chat.info(
            (requester == null ? request.getUserId() : requester.getName())
            + " kicked user "
            + user.getDisplayName()
            + " from "
            + roomType.get().toString()
            + " "
            + conversationId
        );

        final Container extraInfo = new ContainerImpl();
        extraInfo.putString("email", user.getName());
        extraInfo.putString("id",  userId);
        extraInfo.putString("name", user.getDisplayName());

        // The same instant is used for both time fields of the message.
        long now = mClock.now();
        ImMessage memberKickedMessage = new ImMessage(
            UUID.randomUUID().toString(),
            now,
            now,
            EventType.ConversationMemberKicked,
            roomType.get().toTargetType(),
            (short) 0,
            request.getUserId(),
            conversationId,
            false,
            Optional.empty(),
            Optional.empty(),
            "",
            "",
            extraInfo.toJsonString()
        );

        // The message is stored before it is converted and broadcast, so members who reload the
        // conversation see the same message they were notified of.
        mImMessageStatements.insert(memberKickedMessage);
        Container convertedMessage = mMessageConverter.convertConversationMessage(conversationId, memberKickedMessage);

        final Container eventWrapping = new ContainerImpl();
        eventWrapping.putString("type", "new_message");
        eventWrapping.putString("conversation_type", roomType.get().toTeam());
        eventWrapping.putContainer("message", convertedMessage);

        // Each recipient's ChatEvent carries whether that member has muted the conversation.
        Set<String> membersThatHasMutedTheConversation = mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
        for (String member : currentMembers)
        {
          mEventRouter.notifyEvent(
              new ChatEvent(
                  Optional.of(request.getUserId()),
                  member,
                  1,
                  18,
                  membersThatHasMutedTheConversation.contains(member),
                  eventWrapping
              )
          );
        }
      }

      // Emails are sent once per listed id that was kicked and has an account, with the first owner as sender.
      if (roomType.get().equals(RoomType.Space))
      {
        // The same filters as the main loop are applied against the same snapshot, but using
        // Provisioning rather than UserProvider. owners.get(0) is non-empty here, because the
        // requester was found in owners earlier.
        Iterable<String> membersId = request.getBody().getListString("kicked_user_ids");
        for (String memberId: membersId)
        {
          Account account = mProvisioning.getAccountById(memberId);
          if( account != null && currentMembers.contains(memberId) && !request.getUserId().equals(memberId) ){
            String conversationName = getConversationName(conversationId, RoomType.Space);
            mTeamEmailNotification.sendEmail(
                mTeamEmailFactory.createKickFromSpaceEmail(mProvisioning.getLocale(account), conversationName),
                "Space: " + conversationName, mProvisioning.assertAccountById(owners.get(0)), account.getName());
          }
        }
      }

      // The room title is recomputed after the removals and sent as an internal event on the local
      // server.
      final Container event = new ContainerImpl();

      event.putString("type", "conversation_name_modified");
      event.putString("conversation_id", conversationId);
      event.putString("name", TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, conversationId, roomType.get()));
      mEventRouter.notifyInternalEvent(
          new InternalChatEvent(
              mProvisioning.getLocalServer().getName(),
              1,
              18,
              event
          )
      );

      // The caller gets the updated conversation from a local "getConversation" request rather
      // than a bare status.
      final Container requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);

      return mRequestRouter.processRequest(
          new Request(
              mProvisioning.getLocalServer().getName(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              "getConversation",
              false,
              requestBody
          )).from(request);
    }

    // Non-partial entry: one-to-one conversations and rooms that cannot be resolved are rejected
    // with the answer the check produces.
    Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
        TeamUtils.checkNotOneToOneConversation(conversationId, request),
        TeamUtils.checkRoomExists(mClusterResolver, conversationId, request)
    );
    if (possibleErrors.hasValue())
    {
      return possibleErrors.get();
    }

    // Children are sent to the parent's resolved server, each with the full kicked list. Each
    // child then applies its own member and owner checks.
    Optional<String> destinationServer = mClusterResolver.resolveRoom(conversationId);
    List<String> children = mClusterResolver.explodeChildren(conversationId);
    List<Request> allRequests = new ArrayList<>(children.size());
    for (String childrenConversationId : children)
    {
      final Container childKick = new ContainerImpl();
      childKick.putString("conversation_id", childrenConversationId);
      childKick.putListString("kicked_user_ids", request.getBody().getListString("kicked_user_ids"));
      allRequests.add(new Request(
          destinationServer.get(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          request.getApiName(),
          true,
          childKick
      ));
    }
    // Child answers are not inspected, and the batch is sent only when children exist.
    if(!allRequests.isEmpty())
      mRequestRouter.processRequests(allRequests);
    final Container forwardBody = new ContainerImpl();
    forwardBody.putString("conversation_id", conversationId);
    forwardBody.putListString("kicked_user_ids", request.getBody().getListString("kicked_user_ids"));
    // The final partial kick of the conversation itself is the answer returned to the caller.
    return mRequestRouter.processRequest(
        new Request(
            destinationServer.get(),
            mProvisioning.getLocalServer().getName(),
            request.getUserId(),
            request.getApiVersion(),
            request.getApiName(),
            true,
            forwardBody
        )).from(request);
  }

  /**
   * Returns the room's stored name, or the conversation id when there is no room info or no name.
   * For example, a space with info but no name returns its own id.
   */
  private String getConversationName(String conversationId, RoomType roomType) throws SQLException
  {
    final String conversationName;
    Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(conversationId, roomType);
    if (roomInfo.hasValue())
    {
      Optional<String> name = roomInfo.getValue().getName();
      if (name.hasValue())
      {
        conversationName = name.getValue();
      }
      else
      {
        conversationName = conversationId;
      }
    }
    else
    {
      conversationName = conversationId;
    }
    return conversationName;
  }

}

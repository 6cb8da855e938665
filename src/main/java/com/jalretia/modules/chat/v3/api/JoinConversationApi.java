/*
 * Lets a session join an existing group-like conversation, either directly or by being placed in a
 * join queue. A non-partial request is checked for a one-to-one id and for the room's existence,
 * then forwarded as a partial request to the server that the cluster resolver assigns to the room.
 * On that server the partial branch checks the room type, channel space membership and join rules,
 * then either queues the user and answers 202, or subscribes the user inside one database
 * transaction. Inside that transaction it first asks the user's own server to record the join
 * through a nested partial request flagged "only_add_join". Member notifications are sent only
 * after commit, and the final answer comes from a local getConversation request.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.db.DbHelper;
import com.jalretia.lib.db.DbHelperFactory;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AccountConfig;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.QueueStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.InternalServerErrorException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.events.QueuedUserAddedEvent;
import com.jalretia.modules.chat.v3.server.meetings.events.UserJoinedRoomEvent;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

/**
 * This API allows active sessions to join an existing conversation.
 *
 * Non-partial requests are forwarded to the server hosting the room.
 * On the hosting server the user is subscribed to the conversation, or first put
 * in the join queue when the meeting room features are available, and the
 * members are notified of the join.
 */
public class JoinConversationApi implements Api {

  private final ImMessageStatements      mImMessageStatements;
  private final RequestRouter            mRequestRouter;
  private final Provisioning             mProvisioning;
  private final ClusterResolver          mClusterResolver;
  private final EventRouter              mEventRouter;
  private final EventHandler             mEventHandler;
  private final MessageConverter         mMessageConverter;
  private final Clock                    mClock;
  private final UserProvider             mUserProvider;
  private final TeamReportManager        mTeamReportManager;
  private final RoomStatements           mRoomStatements;
  private final DbHelperFactory          mDbHelperFactory;
  private final ChatDbHandler            mChatDbHandler;
  private final VideoServerPoolService   mVideoServerPoolService;
  private final LicenseManager           mLicenseManager;
  private final MeetingsApplicationHandler mMeetingsApplicationHandler;
  /**
   * Fetched once at construction from the config provider; validate uses it to decide whether a
   * user room's owner has team chat enabled and licensed.
   */
  private final AccountConfig            mAccountConfig;

  /**
   * Only stores the injected collaborators, except the account config, which is read from the
   * config provider here rather than on each request.
   */
  @Inject
  public JoinConversationApi(
      ImMessageStatements imMessageStatements,
      RequestRouter requestRouter,
      Provisioning provisioning,
      ClusterResolver clusterResolver,
      EventRouter eventRouter,
      EventHandler eventHandler,
      MessageConverter messageConverter,
      Clock clock,
      UserProvider userProvider,
      TeamReportManager teamReportManager,
      RoomStatements roomStatements,
      DbHelperFactory dbHelperFactory,
      ChatDbHandler chatDbHandler,
      VideoServerPoolService videoServerPoolService,
      LicenseManager licenseManager,
      MeetingsApplicationHandler meetingsApplicationHandler,
      ConfigProvider configProvider
  )
  {
    this.mImMessageStatements = imMessageStatements;
    this.mRequestRouter = requestRouter;
    this.mProvisioning = provisioning;
    this.mClusterResolver = clusterResolver;
    this.mEventRouter = eventRouter;
    this.mEventHandler = eventHandler;
    this.mMessageConverter = messageConverter;
    this.mClock = clock;
    this.mUserProvider = userProvider;
    this.mTeamReportManager = teamReportManager;
    this.mRoomStatements = roomStatements;
    this.mDbHelperFactory = dbHelperFactory;
    this.mChatDbHandler = chatDbHandler;
    this.mVideoServerPoolService = videoServerPoolService;
    this.mLicenseManager = licenseManager;
    this.mMeetingsApplicationHandler = meetingsApplicationHandler;
    mAccountConfig = configProvider.getAccountConfig();
  }

  /**
   * Chooses between two paths with isPartial: a non-partial request is checked and forwarded to
   * the room's server, and a partial one does the join on the server that received it.
   */
  @Override
  public Answer execute(Request request) throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {

    String conversationId = request.getBody().getString("conversation_id");
    String requesterUserId = request.getUserId();

    if (request.isPartial()) {

      // This flag is set only by the nested request built further down, which the room's server
      // sends to the joining user's server. It records the join row with no room-type or
      // membership checks and answers 200 with an empty body; the caller treats any other status
      // as a failed join.
      if(request.getBody().optBoolean("only_add_join", false)) {
        //Add Join in user_rooms
        mRoomStatements.insertUserRoomJoin(conversationId, request.getBody().getString("user_id"));
        return request.answer(200, new ContainerImpl());
      }

      //Check on conversation type
      Optional<RoomType> optionalRoomType = mRoomStatements.getRoomType(conversationId);
      // A room with no stored type answers 404, and a type the API version does not allow answers
      // 400; for example, a version 16 request for a Group room is rejected because only
      // InstantMeeting and Channel are allowed below 17.
      if(!optionalRoomType.hasValue()) {
        return new NotFoundException("room_type_not_found", "Room type not found").fillRequestAnswer(request);
      } else if (!getAllowedRoomTypes(request).contains(optionalRoomType.get())) {
        return new BadRequestException("invalid_conversation_type", "Invalid conversation type " + optionalRoomType.get()).fillRequestAnswer(request);
      }
      RoomType roomType = optionalRoomType.get();

      // Joining a channel also requires membership of its parent space; the room info and its
      // space id are read with get() and are taken to be present for a channel.
      if(roomType.equals(RoomType.Channel)){
        Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(conversationId,
            RoomType.Channel);
        Set<String> spaceMembers = new HashSet<>(mRoomStatements.getMembers(roomInfo.get().getSpaceId().get()));
        if(!spaceMembers.contains(requesterUserId)){
          return new ForbiddenException("user_is_not_a_member", "User " + requesterUserId + " is not a member of the space").fillRequestAnswer(request);
        }
      }

      //Get room members
      Set<String> currentMembers = new HashSet<>(mRoomStatements.getMembers(conversationId));
      // Given the allowed types, this is false only for Channel. It decides whether the queue
      // applies, and the same value is stored on the subscription and carried in the join event.
      boolean temporaryWithQueue = RoomType.Group.equals(roomType) || RoomType.UserRoom.equals(roomType) || RoomType.InstantMeeting.equals(roomType);

      // A requester who is already a member skips every write and notification and only receives
      // the getConversation answer at the end.
      if (!currentMembers.contains(requesterUserId)) {
        // The queue is used only when all four conditions hold: API version 17 or later, video
        // server instances configured, the license's "meeting_rooms_features" extra feature set
        // (false when absent), and a queue-able room type.
        if(request.getApiVersion() >= 17
            && mVideoServerPoolService.hasInstancesConfigured()
            && (Boolean) mLicenseManager.getLicense().getModule("ZxChat").getExtraFeatures().getOrDefault("meeting_rooms_features", false)
        && temporaryWithQueue){
          //Queue
          //validate the user for joining the conversation
          Optional<Answer> validate = this.validate(request, roomType);
          // Validation runs before any queue read or write, so a rejected user is never queued.
          if(validate.hasValue()) {
            return validate.get();
          }

          //get user queue status
          Optional<QueueStatus> userQueueStatus = mRoomStatements.checkRoomQueueStatus(requesterUserId, conversationId);

          //if user is not present in the queue or present with a status other than accepted I have to insert it (it can happen when an user tries to rejoin).
          if(!userQueueStatus.hasValue() || (userQueueStatus.hasValue() && !QueueStatus.ACCEPTED.equals(userQueueStatus.get()))) {

            //if the status of the user is NOT pending (came again after refusal) it means the user can be inserted in the queue
            if(!userQueueStatus.hasValue() || !QueueStatus.PENDING.equals(userQueueStatus.get())) {
              // Reached when the user has no queue status, or a status other than ACCEPTED or
              // PENDING, for example after a refusal. The user is queued again and members are
              // notified for client versions 17 to 18. A PENDING user skips this block and
              // receives the 202 again with no duplicate entry or event.
              mRoomStatements.addQueuedUser(requesterUserId, conversationId, mClock.now());

              // Notify the members that the user has been queued
              mEventHandler.notifyMembersEvent(
                  requesterUserId, conversationId, roomType, "queued_user_added",
                  (new QueuedUserAddedEvent(conversationId, requesterUserId)).encode(),
                  17,
                  18
              );
            }

            // inform the user that he has been put in our queue
            Container response = new ContainerImpl();
            response.putString("conversation_id", conversationId);
            response.putString("conversation_title", TeamUtils.getRoomTitle(mRoomStatements, mProvisioning, conversationId, roomType));
            // A 202 with the id and title tells the client it is waiting in the queue. An ACCEPTED
            // user does not come here and goes on to the normal subscription below.
            return request.answer(202, response);
          }
        }

        //validate the user for joining the conversation
        Optional<Answer> validate = this.validate(request, roomType);
        // Reached when the queue does not apply or the user is already ACCEPTED, so an accepted
        // user is validated a second time against the current room state.
        if(validate.hasValue()) {
          return validate.get();
        }

        DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
        long now = mClock.now();

        // From here on, every early return and every caught exception rolls back and closes this
        // connection, and only the success path commits it.
        DbHelper.DbConnection dbConnection = dbHelper.beginTransaction();
        ImMessage memberJoinedMessage;
        try {
          UserProvider.User user;
          try {
            // An unknown account gives 404. The user object supplies the home server name for the
            // nested request and the name, id and display name for the join message.
            user = mUserProvider.getUserById(requesterUserId);
          } catch (NoSuchAccountException ex) {
            dbConnection.rollbackAndClose();
            return new NotFoundException("user_not_found", "User " + requesterUserId + " not found").fillRequestAnswer(request);
          }

          //insert join room
          Container requestBody = new ContainerImpl();
          requestBody.putString("conversation_id", conversationId);
          requestBody.putString("user_id", requesterUserId);
          requestBody.putBoolean("only_add_join", true);

          // A nested partial request from this server to the user's server carries only the
          // conversation, the user and "only_add_join", so that server runs only the first branch
          // of this method. It is sent before any local write, and any status other than 200
          // aborts the join with a 500.
          Answer answer = mRequestRouter.processRequest(new Request(user.getServerName(), mProvisioning.getLocalServer().getName(), request.getUserId(), request.getApiVersion(), request.getApiName(), true, requestBody));
          if(answer.getHttpStatus() != 200) {
            dbConnection.rollbackAndClose();
            ZELog.chat.warn("The user " + requesterUserId + " cannot join due to internal communication error.");
            return new InternalServerErrorException("internal_error", "Internal communication error").fillRequestAnswer(request);
          }

          // Written on the open transaction, so it is undone together with the join message if a
          // later step throws. The last flag repeats temporaryWithQueue.
          mRoomStatements.insertSubscription(
              dbConnection,
              conversationId,
              requesterUserId,
              Optional.of(mClock.now()),
              Optional.empty(),
              Optional.of(false),
              Optional.of(true),
              Optional.of(temporaryWithQueue)
          );

          // The account lookup may return null, and the log then falls back to the requester's id.
          Account accountToSubscribe = mProvisioning.getAccountById(requesterUserId);
          ZELog.chat.info((accountToSubscribe == null ? request.getUserId() : accountToSubscribe.getName())
              + " subscribed to " + roomType.toTeam() + " " + conversationId
          );

          // Only the queue-able room types get a cleared-conversation record, timestamped with the
          // same now as the join message; channels do not get one.
          if (RoomType.InstantMeeting.equals(roomType)
                  || RoomType.UserRoom.equals(roomType)
                  || RoomType.Group.equals(roomType)) {
            mRoomStatements.addClearedConversation(
                dbConnection,
                requesterUserId,
                conversationId,
                now,
                roomType.toTargetType()
            );
          }

          Container extraInfo = new ContainerImpl();
          extraInfo.putString("email", user.getName());
          extraInfo.putString("id", user.getId());
          extraInfo.putString("name", user.getDisplayName());
          // A system message of type ConversationMemberJoined with a random UUID id, the same now
          // for both timestamps, and the requester as sender. Its JSON payload holds the joining
          // user's email, id and display name.
          memberJoinedMessage = new ImMessage(UUID.randomUUID().toString(),
              now,
              now,
              EventType.ConversationMemberJoined,
              roomType.toTargetType(),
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
          mImMessageStatements.insert(dbConnection, memberJoinedMessage);
          // Stores the user's read marker one unit before the join message's time, tied to that
          // message's id; with now = 1000 the stored value is 999.
          mImMessageStatements.upsertMessageRead(
              dbConnection,
              user.getId(),
              conversationId,
              now - 1,
              memberJoinedMessage.getId()
          );

        } catch (Exception ex) {
          // Any failure inside the try, including SQL or routing errors, rolls back, logs the
          // stack trace, reports it to the team report manager and answers 500.
          dbConnection.rollbackAndClose();
          ZELog.chat.err(ZEUtils.exceptionToString(ex));
          mTeamReportManager.doReport(ex);
          return new InternalServerErrorException("internal_error", "Unknown error while subscribing user").fillRequestAnswer(request);
        }
        // Notifications come only after this commit, so members are never told about a join that
        // was rolled back.
        dbConnection.commitAndClose();

        // notify subscription
        UserJoinedRoomEvent userJoinedRoomEvent = new UserJoinedRoomEvent(conversationId, requesterUserId, null, temporaryWithQueue);
        // The join event goes to members on client versions 17 to 18, and the same queue flag is
        // stored on the subscription.
        mEventHandler.notifyMembersEvent(
            request.getUserId(),
            conversationId,
            roomType,
            "user_joined_room",
            userJoinedRoomEvent.encode(),
            17,
            18
        );

        // notify member joined
        Container convertedMessage = mMessageConverter.convertConversationMessage(
            conversationId, memberJoinedMessage
        );
        Container eventWrapping = new ContainerImpl();
        eventWrapping.putString("type", "new_message");
        eventWrapping.putString("conversation_type", roomType.toTeam());
        eventWrapping.putContainer("message", convertedMessage);

        // Members are read again after commit, so the new member also receives the new_message
        // event. Each member's mute state is passed with the event, which targets client versions
        // 1 to 18.
        List<String> members = mRoomStatements.getMembers(conversationId);
        Set<String> membersThatHasMutedTheConversation = mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
        for (String member : members) {
          mEventRouter.notifyEvent(new ChatEvent(
              Optional.of(request.getUserId()),
              member,
              1,
              18,
              membersThatHasMutedTheConversation.contains(member),
              eventWrapping
          ));
        }
      }

      //to keep compatibility with getConversationApi, I need to build the body in this way:
      Container requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);

      // Both new and existing members get the answer of a local getConversation request whose body
      // holds only the conversation id.
      return mRequestRouter.processRequest(new Request(
              mProvisioning.getLocalServer().getName(), mProvisioning.getLocalServer().getName(),
              request.getUserId(), request.getApiVersion(),
              "getConversation", false, requestBody)
      ).from(request);
    } else {
      // Rejects a one-to-one conversation id and a room the cluster does not know, and returns the
      // first error found before anything is forwarded.
      Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
          TeamUtils.checkNotOneToOneConversation(conversationId, request),
          TeamUtils.checkRoomExists(mClusterResolver, conversationId, request)
      );
      if (possibleErrors.hasValue()) {
        return possibleErrors.get();
      }

      // Read with get() without a check, since the existence check above has already passed for
      // this room.
      Optional<String> destinationServer = mClusterResolver.resolveRoom(conversationId);

      Container forwardBody = new ContainerImpl();
      forwardBody.putString("conversation_id", conversationId);
      // Forwarded as a partial request without "only_add_join", so the room's server runs the full
      // join branch and its answer is relayed back to the caller.
      return mRequestRouter.processRequest(new Request(
          destinationServer.get(), mProvisioning.getLocalServer().getName(),
          request.getUserId(), request.getApiVersion(),
          request.getApiName(), true, forwardBody)
      ).from(request);
    }
  }

  /**
   * From version 17 the Group and UserRoom types are also allowed; below that only InstantMeeting
   * and Channel pass.
   */
  private List<RoomType> getAllowedRoomTypes(Request request) {
    if(request.getApiVersion() >= 17){
      return Arrays.asList(RoomType.InstantMeeting, RoomType.Group, RoomType.Channel, RoomType.UserRoom);
    }
    return Arrays.asList(RoomType.InstantMeeting, RoomType.Channel);
  }

  /**
   * Returns an answer only when the join must be refused. Checks apply only from version 17 and
   * only to Group and UserRoom rooms; InstantMeeting and Channel always pass.
   */
  private Optional<Answer> validate(Request request, RoomType roomType) {

    //validate the user for joining the conversation
    if(request.getApiVersion() >= 17){
      String roomId = request.getBody().getString("conversation_id");

      // anonymous users cannot join groups, and the group's meeting must still exist
      if(RoomType.Group.equals(roomType) && (mUserProvider.getAllAnonymous().containsKey(request.getUserId())
          || !mMeetingsApplicationHandler.isPresentByRoomId(roomId))) {
        return Optional.of(new ForbiddenException(
            "user_cannot_join_the_conversation",
            "User " + request.getUserId() + " cannot join the conversation " + roomId).fillRequestAnswer(request));
      }

      // A user room is refused when its meeting is gone or when the owner-based member limit below
      // applies.
      if(RoomType.UserRoom.equals(roomType)) {
        // the meeting of the room must still exist
        if(!mMeetingsApplicationHandler.isPresentByRoomId(roomId)){
          return Optional.of(new ForbiddenException(
              "user_cannot_join_the_conversation",
              "User " + request.getUserId() + " cannot join the conversation " + roomId).fillRequestAnswer(request));
        }

        // Only the first listed owner is checked. An SQLException while reading owners or members
        // becomes a 500 answer rather than being thrown to the caller.
        try {
          // without team chat enabled and licensed for the owner, the room is limited to two members
          String ownerId = mRoomStatements.getOwners(roomId).get(0);
          Account account = mProvisioning.getAccountById(ownerId);
          // With an owner lacking team chat, a room that already has two members refuses a third;
          // if the owner's account is not found the limit is not applied.
          if(account != null && !mAccountConfig.isTeamChatEnabledAndLicensed(account) && mRoomStatements.getMembers(roomId).size() >= 2){
            return Optional.of(new ForbiddenException(
                "user_cannot_join_the_conversation",
                "User " + request.getUserId() + " cannot join the conversation " + roomId).fillRequestAnswer(request));
          }
        } catch (SQLException ex) {
          return Optional.of(new InternalServerErrorException("internal_error", "Unknown error while validating user").fillRequestAnswer(request));
        }
      }
    }
    // An empty result lets the caller go on with the queue or subscription.
    return Optional.empty();
  }
}

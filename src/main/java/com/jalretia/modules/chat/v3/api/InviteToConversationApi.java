/*
 * Handles inviting users into a chat conversation in two hops between servers. A request without
 * the partial flag is checked (not one-to-one, room exists) and then forwarded, with its invite
 * lists, as a partial request to the server that hosts the room. On that server the partial branch
 * checks the room type, channel space membership and the inviter's rights. For each new member it
 * asks the member's server to record a join, then writes the subscription, the hidden-history
 * marker and a join message in one transaction. After commit it sends events, promotes requested
 * moderators, sends space or meeting invite emails and answers with the getConversation result.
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
import com.jalretia.modules.chat.v3.email.TeamEmailFactory;
import com.jalretia.modules.chat.v3.email.TeamEmailNotification;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.TeamReportManager;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.BadRequestException;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.InternalServerErrorException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.events.UserJoinedRoomEvent;
import com.jalretia.modules.chat.v3.server.notifications.ChatEvent;
import com.jalretia.modules.chat.v3.server.notifications.EventHandler;
import com.jalretia.modules.chat.v3.server.notifications.EventRouter;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IterableUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

/**
 * All request state lives in the Request argument; the fields are collaborators set once by
 * injection, so one instance can serve every call of execute.
 */
public class InviteToConversationApi implements Api {

  private final ImMessageStatements         mImMessageStatements;
  private final RequestRouter               mRequestRouter;
  private final Provisioning                mProvisioning;
  private final ClusterResolver             mClusterResolver;
  private final EventRouter                 mEventRouter;
  private final EventHandler                mEventHandler;
  private final MessageConverter            mMessageConverter;
  private final Clock                       mClock;
  private final UserProvider                mUserProvider;
  private final TeamReportManager           mTeamReportManager;
  private final TeamEmailNotification       mTeamEmailNotification;
  private final RoomStatements              mRoomStatements;
  private final TeamEmailFactory            mTeamEmailFactory;
  private final DbHelperFactory             mDbHelperFactory;
  private final ChatDbHandler               mChatDbHandler;
  private final LicenseManager              mLicenseManager;
  private final AccountConfig               mAccountConfig;
  private final VideoServerPoolService      mVideoServerPoolService;

  @Inject
  public InviteToConversationApi(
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
    TeamEmailNotification teamEmailNotification,
    RoomStatements roomStatements,
    TeamEmailFactory teamEmailFactory,
    DbHelperFactory dbHelperFactory,
    ChatDbHandler chatDbHandler,
    LicenseManager licenseManager,
    ConfigProvider configProvider,
    VideoServerPoolService videoServerPoolService
  ) {
    mImMessageStatements = imMessageStatements;
    mRequestRouter = requestRouter;
    mProvisioning = provisioning;
    mClusterResolver = clusterResolver;
    mEventRouter = eventRouter;
    mEventHandler = eventHandler;
    mMessageConverter = messageConverter;
    mClock = clock;
    mUserProvider = userProvider;
    mTeamReportManager = teamReportManager;
    mTeamEmailNotification = teamEmailNotification;
    mRoomStatements = roomStatements;
    mTeamEmailFactory = teamEmailFactory;
    mDbHelperFactory = dbHelperFactory;
    mChatDbHandler = chatDbHandler;
    mLicenseManager = licenseManager;
    // The account config is taken from the ConfigProvider once, here, and reused by validate for
    // every later request.
    mAccountConfig = configProvider.getAccountConfig();
    mVideoServerPoolService = videoServerPoolService;
  }

  /**
   * Takes one of two branches on request.isPartial(). Partial requests come from this class
   * itself, either as the forwarded invite or as the per-member only_add_join call. Most
   * validation failures come back as a filled error Answer rather than a thrown exception.
   */
  @Override
  public Answer execute(final Request request)
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException {
    String conversationId = request.getBody().getString("conversation_id");

    if (request.isPartial()) {
      // This is the request the per-member loop below sends to each invitee's own server. It only
      // records the user-room join and returns an empty 200, skipping every other check and write.
      if (request.getBody().optBoolean("only_add_join", false)) {
        mRoomStatements.insertUserRoomJoin(conversationId, request.getBody().getString("user_id"));
        return request.answer(200, new ContainerImpl());
      }
      final Optional<RoomType> optionalRoomType = mRoomStatements.getRoomType(conversationId);
      if (!optionalRoomType.hasValue()) {
        return new NotFoundException("room_type_not_found", "Room type not found")
          .fillRequestAnswer(request);
      }
      // Only Group, Channel, Space, InstantMeeting and UserRoom rooms can take invites, so any
      // other room type gets a 400 here before anything is written.
      if (!getAllowedRoomTypes().contains(optionalRoomType.getValue())) {
        return new BadRequestException(
          "invalid_conversation_type",
          "Invalid conversation type " + optionalRoomType.getValue()
        ).fillRequestAnswer(request);
      }

      List<Pair<String, Boolean>> membersToSubscribe = IterableUtils.toList(
        getMembersToSubscribe(request, mProvisioning)
      ).stream().filter(Objects::nonNull).collect(Collectors.toList());

      RoomType roomType = optionalRoomType.get();

      // A channel can only take users who already belong to its parent space. The first invitee
      // missing from the space's member set aborts the whole request with 403 before validate runs
      // or anything is written. Both get() calls expect the channel to have room info and a space
      // id.
      if (roomType.equals(RoomType.Channel)) {
        Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements
          .getRoomInfo(conversationId, RoomType.Channel);
        Set<String> spaceMembers = new HashSet<>(
          mRoomStatements.getMembers(roomInfo.get().getSpaceId().get()));
        for (Pair<String, Boolean> member : membersToSubscribe) {
          if (!spaceMembers.contains(member.getFirst())) {
            return new ForbiddenException(
              "user_is_not_a_member",
              "User " + member + " is not a member of the space"
            ).fillRequestAnswer(request);
          }
        }
      }

      // Runs only after the channel check, so a channel request that names an outsider fails with
      // user_is_not_a_member even if the inviter would also fail validate.
      final Optional<Answer> validate = validate(request, roomType);
      if (validate.hasValue()) {
        return validate.get();
      }

      // A snapshot taken before the loop. Invitees who are already members are skipped silently:
      // they are not added to errorIds and get no new join message.
      final Set<String> currentMembers = new HashSet<>(mRoomStatements.getMembers(conversationId));

      List<ImMessage> joinMessages = new LinkedList<>();
      List<UserJoinedRoomEvent> userJoinedRoomEvents = new ArrayList<>();
      Set<String> errorIds = new HashSet<>();
      DbHelper dbHelper = mDbHelperFactory.create(mChatDbHandler);
      // Every local insert in the loop goes through this one connection, so either all new members
      // are stored or none are. The only_add_join calls already sent to other servers are not part
      // of this transaction.
      DbHelper.DbConnection dbConnection = dbHelper.beginTransaction();
      try {
        for (Pair<String, Boolean> member : membersToSubscribe) {
          // Read once per member and shared by the cleared-history marker, the join message
          // timestamps and the read marker, so those three agree.
          long now = mClock.now();
          String userId = member.getFirst();

          if (!currentMembers.contains(userId)) {
            UserProvider.User user;
            try {
              // An id with no account is recorded in errorIds and skipped. Because errorIds is
              // applied further down, that id is also left out of owner promotion and space
              // emails.
              user = mUserProvider.getUserById(userId);
            } catch (NoSuchAccountException ignored) {
              errorIds.add(userId);
              continue;
            }
            Container requestBody = new ContainerImpl();
            requestBody.putString("conversation_id", conversationId);
            requestBody.putString("user_id", userId);
            requestBody.putBoolean("only_add_join", true);

            // The call goes to the invitee's home server, with the local server as origin and
            // only_add_join set. On that server it lands in the short branch at the top of the
            // partial path.
            Answer answer = mRequestRouter.processRequest(
              new Request(
                user.getServerName(),
                mProvisioning.getLocalServer().getName(),
                request.getUserId(),
                request.getApiVersion(),
                request.getApiName(),
                true,
                requestBody
              )
            );
            // A non-200 answer skips the member before any subscription is written locally, so the
            // two servers are not left with only one of the records.
            if (answer.getHttpStatus() != 200) {
              errorIds.add(userId);
              ZELog.chat.warn("The user " + userId + " was not invited due to internal communication error.");
              continue;
            }

            mRoomStatements.insertSubscription(
              dbConnection,
              conversationId,
              userId,
              Optional.of(mClock.now()),
              Optional.empty(),
              Optional.of(false),
              Optional.of(true),
              Optional.of(false)
            );
            // If the account cannot be found locally, the log line names the inviter's id instead
            // of the invitee.
            Account accountToSubscribe = mProvisioning.getAccountById(userId);
            ZELog.chat.info(
              (accountToSubscribe == null ? request.getUserId() : accountToSubscribe.getName()) +
                " subscribed to " + roomType.toTeam() + " " + conversationId
            );

            // From API 12, a Group hides history from the new member unless show_messages is set.
            // With show_messages, the inviter's own clear timestamp is copied: if the inviter
            // cleared at 1000, the new member also sees nothing before 1000, and with 0 no marker
            // is added, so the full history is shown. Without show_messages, the marker is set at
            // now, hiding every earlier message.
            if (request.getApiVersion() >= 12 && roomType.equals(RoomType.Group)) {
              if (request.getBody().optBoolean("show_messages", false)) {
                long clearTimestamp = mRoomStatements.getUserClearConversationTimestamp(
                  dbConnection,
                  request.getUserId(),
                  conversationId
                );

                if (clearTimestamp > 0) {
                  mRoomStatements.addClearedConversation(
                    dbConnection,
                    userId,
                    conversationId,
                    clearTimestamp,
                    roomType.toTargetType()
                  );
                }
              } else {
                mRoomStatements.addClearedConversation(
                  dbConnection,
                  userId,
                  conversationId,
                  now,
                  roomType.toTargetType()
                );
              }
            }
            // Instant meeting and personal conversation history before the join is hidden from the new member
            if (RoomType.InstantMeeting.equals(roomType) || RoomType.UserRoom.equals(roomType)) {
              mRoomStatements.addClearedConversation(dbConnection, userId, conversationId, now, roomType.toTargetType());
            }
            // Identifies the joined user and is stored as the join message's JSON body, which
            // clients read when showing the join line.
            Container extraInfo = new ContainerImpl();
            extraInfo.putString("email", user.getName());
            extraInfo.putString("id", user.getId());
            extraInfo.putString("name", user.getDisplayName());
            // The join message is credited to the inviter, gets a fresh random UUID, and uses now
            // for both of its timestamps.
            ImMessage memberJoinedMessage = new ImMessage(
              UUID.randomUUID().toString(),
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
            mImMessageStatements.insert(
              dbConnection,
              memberJoinedMessage
            );
            // Puts the new member's read marker at now - 1, tied to the join message, so the
            // member starts with nothing earlier counted as unread.
            mImMessageStatements.upsertMessageRead(dbConnection, user.getId(), conversationId, now - 1, memberJoinedMessage.getId());
            joinMessages.add(memberJoinedMessage);
            // The events are only gathered here and sent after commit, so a rollback leaves no
            // event that points at data that was never stored.
            userJoinedRoomEvents.add(new UserJoinedRoomEvent(conversationId, user.getId(), request.getUserId(), false));
          }
        }
      } catch (Exception ex) {
        dbConnection.rollbackAndClose();
        ZELog.chat.err(ZEUtils.exceptionToString(ex));
        mTeamReportManager.doReport(ex);
        return
          new InternalServerErrorException(
            "internal_error",
            "Unknown error while subscribing invited users"
          )
            .fillRequestAnswer(request);
      }
      dbConnection.commitAndClose();
      // One user_joined_room event is sent per member added in this call, and only after the
      // commit has succeeded.
      for (UserJoinedRoomEvent userJoinedRoomEvent : userJoinedRoomEvents) {
        mEventHandler.notifyMembersEvent(request.getUserId(), conversationId, roomType, "user_joined_room",
          userJoinedRoomEvent.encode(), 17, 18);
      }

      // Read after commit, so the new members are in this list and also get the new_message event
      // for every join, their own included. Each recipient's mute flag is passed along with the
      // event.
      List<String> members = mRoomStatements.getMembers(conversationId);
      Set<String> membersThatHasMutedTheConversation = mRoomStatements.getAllUsersThatHasMutedAConversation(conversationId);
      for (ImMessage joinedMessage : joinMessages) {
        final Container convertedMessage =
          mMessageConverter.convertConversationMessage(conversationId, joinedMessage);
        Container eventWrapping = new ContainerImpl();
        eventWrapping.putString("type", "new_message");
        eventWrapping.putString("conversation_type", roomType.toTeam());
        eventWrapping.putContainer("message", convertedMessage);
        for (String member : members) {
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

      // Drops ids that failed in the loop. Invitees who were already members stay in the list, so
      // they can still be promoted below or get a space email.
      membersToSubscribe =
        membersToSubscribe
          .stream()
          .filter(member -> !errorIds.contains(member.getFirst()))
          .collect(Collectors.toList());

      // From API 18, the pairs flagged true are promoted in a single local addConversationOwner
      // request. A failure there is only logged; the invite itself still succeeds.
      if(request.getApiVersion() >= 18) {
        final List<String> ownerIds =
          membersToSubscribe
            .stream()
            .filter(Pair::getSecond)
            .map(Pair::getFirst)
            .collect(Collectors.toList());
        if (!ownerIds.isEmpty()) {
          final Container body = new ContainerImpl();
          body.putString("conversation_id", conversationId);
          body.putListString("user_ids", ownerIds);

          Answer answer = mRequestRouter.processRequest(
            new Request(
              mProvisioning.getLocalServer().getName(),
              mProvisioning.getLocalServer().getName(),
              request.getUserId(),
              request.getApiVersion(),
              "addConversationOwner",
              false,
              body
            )
          );
          if (answer.getHttpStatus() != 200) {
            ZELog.chat.warn(
              String.format("The users %s were not promoted to owners due to internal communication error.",
                String.join(", ", ownerIds)));
          }
        }
      }

      switch (roomType) {
        case Space:
          // The first listed owner becomes the sender of the invite emails. This runs after the
          // commit, so an empty owner list makes get(0) throw out of execute after the members are
          // already stored.
          List<String> owners = mRoomStatements.getOwners(conversationId);
          Account owner = mProvisioning.assertAccountById(owners.get(0));

          for (Pair<String, Boolean> member : membersToSubscribe) {
            final Account account = mProvisioning.getAccountById(member.getFirst());
            if (account != null) {
              // Looked up once per recipient; it falls back to the conversation id when the room
              // has no name.
              final String conversationName = getConversationName(conversationId, RoomType.Space);
              mTeamEmailNotification.sendEmail(
                mTeamEmailFactory.createSpaceInviteEmail(
                  mProvisioning.getLocale(account),
                  conversationName
                ),
                "Space: " + conversationName,
                owner,
                account.getName()
              );
            }
          }
          break;

        case InstantMeeting:

          owners = mRoomStatements.getOwners(conversationId);
          owner = mProvisioning.assertAccountById(owners.get(0));

          // The meeting-room form of the link needs all three conditions: API 17 or later,
          // configured video server instances, and the license's meeting_rooms_features extra set
          // to true. The cast expects that feature value to be a Boolean.
          final boolean isMeetingRoomsApi =
            request.getApiVersion() >= 17 &&
              mVideoServerPoolService.hasInstancesConfigured() &&
              (boolean) mLicenseManager.getLicense().getModule("ZxChat")
                .getExtraFeatures().getOrDefault("meeting_rooms_features", false);


          String path;
          // Meeting-room links use the room hash stored for this room, while instant-meeting links
          // use the encoded conversation id, so each path needs its own kind of id.
          if (isMeetingRoomsApi) {
            path = "/zx/team/meet-now/" + mRoomStatements.getHash(conversationId, roomType);
          } else {
            path = "/zx/team/instant-meeting/" + InstantMeetingUtils.encodeId(conversationId);
          }

          // The link is built against the first owner's domain, not against the domain of each
          // invitee.
          String meetingLink = Utils.getPublicURLForDomain(
            mProvisioning.getLocalServer(),
            mProvisioning.assertDomainById(owner.getDomainId()),
            path
          );

          // Recipients come from the request through TeamUtils rather than from
          // membersToSubscribe, so errorIds does not filter this list.
          List<String> emailsToNotify = TeamUtils.extractAllEmails(mProvisioning, request);
          for (String member : emailsToNotify) {
            Locale lang = Optional.of(mProvisioning.getAccountById(member))
              .map(mProvisioning::getLocale)
              .orElse(Locale.getDefault());

            final String conversationName = getConversationName(conversationId, RoomType.InstantMeeting);
            mTeamEmailNotification.sendEmail(
              isMeetingRoomsApi ?
                mTeamEmailFactory.createMeetingRoomInviteEmail(lang, conversationName, meetingLink) :
                mTeamEmailFactory.createInstantMeetingInviteEmail(lang, conversationName, meetingLink),
              (isMeetingRoomsApi ? "Scheduled Meeting: " : "Instant Meeting: ") + conversationName,
              owner,
              member
            );
          }
          break;
        default:
          break;
      }
      // The final answer is the local getConversation result for the room, rebuilt with
      // from(request) so it answers the original request.
      Container requestBody = new ContainerImpl();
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
        )
      ).from(request);
    } else {
      // conditionChecker returns the first failing check, if any. That includes a room that does
      // not exist, which also lets resolveRoom(...).get() below expect a server.
      final Optional<Answer> possibleErrors = TeamUtils.conditionChecker(
        TeamUtils.checkNotOneToOneConversation(conversationId, request),
        TeamUtils.checkRoomExists(mClusterResolver, conversationId, request)
      );
      if (possibleErrors.hasValue()) {
        return possibleErrors.get();
      }
      final Optional<String> destinationServer = mClusterResolver.resolveRoom(conversationId);

      Container requestBody = new ContainerImpl();
      requestBody.putString("conversation_id", conversationId);
      // show_messages is forwarded only from API 12 and invited_users only from API 18, the same
      // version gates the partial branch applies when it reads them.
      if (request.getApiVersion() >= 12) {
        requestBody.putBoolean("show_messages", request.getBody().optBoolean("show_messages", false));
      }
      requestBody.putListString("invited_user_ids",
        request.getBody().optListString("invited_user_ids", Collections.emptyList()));
      requestBody.putListString("invited_emails",
        request.getBody().optListString("invited_emails", Collections.emptyList()));
      if (request.getApiVersion() >= 18) {
        requestBody.putListContainer("invited_users",
          request.getBody().optListContainer("invited_users", Collections.emptyList()));
      }
      return mRequestRouter.processRequest(
        new Request(
          destinationServer.get(),
          mProvisioning.getLocalServer().getName(),
          request.getUserId(),
          request.getApiVersion(),
          request.getApiName(),
          true,
          requestBody
        )
      ).from(request);
    }
  }

  /**
   * Returns a fresh list on each call; the partial branch checks the stored room type against it.
   */
  private List<RoomType> getAllowedRoomTypes() {
    return Arrays.asList(RoomType.Group, RoomType.Channel, RoomType.Space, RoomType.InstantMeeting, RoomType.UserRoom);
  }

  /**
   * Returns (userId, makeModerator) pairs. The partial branch removes nulls from the result, then
   * uses the pairs to subscribe users and, from API 18, to promote those flagged true.
   */
  private Iterable<Pair<String, Boolean>> getMembersToSubscribe(
    Request request,
    Provisioning provisioning
  ) {
    // For instant meetings the internal ids are taken from the request by TeamUtils, and none of
    // them is marked for promotion.
    if ("createInstantMeeting".equals(request.getApiName())) {
      return TeamUtils.extractInternalUserIds(provisioning, request)
        .stream()
        .map((id) -> new Pair<>(id, false))
        .collect(Collectors.toList());
    } else {
      // The set drops exact duplicate pairs. An id listed in invited_user_ids and again in
      // invited_users with as_moderator true keeps only the (id,true) pair.
      final Set<Pair<String, Boolean>> invitedUsers =
        IterableUtils.toList(request.getBody().optListString("invited_user_ids", Collections.emptyList()))
          .stream()
          .map((id) -> new Pair<>(id, false))
          .collect(Collectors.toSet());
      if (request.getApiVersion() >= 18) {
        invitedUsers.addAll(
          IterableUtils.toList(request.getBody().optListContainer("invited_users", Collections.emptyList()))
            .stream()
            .map(invitedUser -> new Pair<>(invitedUser.getString("id"), invitedUser.optBoolean("as_moderator", false)))
            .collect(Collectors.toSet())
        );
        // Removing only false pairs never changes whether a true pair is in the set, so the order
        // in which removeIf visits the pairs does not change the result.
        invitedUsers.removeIf(pair -> !pair.getSecond() && invitedUsers.contains(new Pair<>(pair.getFirst(), true)));
      }
      return invitedUsers;
    }

  }

  /**
   * Returns an empty Optional when the inviter may go ahead, otherwise a filled 403 Answer. The
   * moderator check comes first, then the UserRoom size or Group size limits, then the
   * inviter-membership and space-license checks.
   */
  private Optional<Answer> validate(final Request request, RoomType roomType)
    throws SQLException {

    final String userId = request.getUserId();
    final String conversationId = request.getBody().getString("conversation_id");
    Account account = mProvisioning.getAccountById(userId);

    final Collection<String> alreadyInChatMembers = mRoomStatements.getMembers(conversationId);

    // From API 14, only an owner of a Group, Space or UserRoom may invite. Channels and instant
    // meetings skip this check.
    if (request.getApiVersion() >= 14
          && (roomType.equals(RoomType.Group) || roomType.equals(RoomType.Space) || roomType.equals(RoomType.UserRoom))
          && !mRoomStatements.getOwners(conversationId).contains(userId)) {
      return Optional.of(
        new ForbiddenException(
          "user_is_not_a_moderator",
          "User " + userId + " is not a moderator"
        ).fillRequestAnswer(request)
      );
    } else if (RoomType.UserRoom.equals(roomType)
        && account != null
        && !mAccountConfig.isTeamChatEnabledAndLicensed(account)
        && alreadyInChatMembers.size() >= 2) {
      return Optional.of(
        new ForbiddenException(
          "not_allowed",
          "User " + request.getUserId() + " is not allowed to invite users for this conversation"
        ).fillRequestAnswer(request)
      );
    } else {
      // The limit stays 0 when the inviter's account is missing, and since size >= 0 always holds,
      // such a group is always reported full. The check uses the current size only: with a limit
      // of 10 and 9 members, inviting 5 still passes.
      long chatGroupLimit = 0L;
      if (roomType.equals(RoomType.Group)) {
        if (account != null) {
          chatGroupLimit = mAccountConfig.getTeamChatGroupLimit(account);
        }
        if (alreadyInChatMembers.size() >= chatGroupLimit) {
          return Optional.of(
            new ForbiddenException("group_is_full", "Group " + conversationId + " is full")
              .fillRequestAnswer(request)
          );
        }
      }
    }

    // Collects the ids from both invite lists for the space-license check. Unlike
    // getMembersToSubscribe, this ignores the moderator flags.
    Set<String> invitedUserIds = new HashSet<>(
      IterableUtils.toList(request.getBody().optListString("invited_user_ids", Collections.emptyList()))
    );

    if (request.getApiVersion() >= 18) {
      invitedUserIds.addAll(
        IterableUtils.toList(request.getBody().optListContainer("invited_users", Collections.emptyList()))
          .stream()
          .map((entry) -> entry.getString("id"))
          .collect(Collectors.toSet())
      );
    }

    final boolean isNotAllowedToJoinSpace =
      roomType.equals(RoomType.Space) &&
        invitedUserIds
          .stream()
          .anyMatch(item -> {
            // requireNonNull throws for an invited id with no account, so execute fails with an
            // exception instead of returning a 403 answer.
            final boolean isItemNotAllowedToJoinSpaces = item != null && !mAccountConfig.isTeamChatEnabledAndLicensed(
              Objects.requireNonNull(mProvisioning.getAccountById(item))
            );
            return isItemNotAllowedToJoinSpaces;
          });

    // The inviter must already be a member, and for a space every invitee must be licensed. Either
    // failure gives the same not_allowed 403.
    if (alreadyInChatMembers.contains(request.getUserId()) && !isNotAllowedToJoinSpace) {
      return Optional.empty();
    } else {
      return Optional.of(
        new ForbiddenException(
          "not_allowed",
          "User " + request.getUserId() + " is not allowed to join the conversation"
        ).fillRequestAnswer(request)
      );
    }
  }

  /**
   * Falls back to the conversation id when there is no room info or it has no name, so the email
   * subject and body always get a value.
   */
  private String getConversationName(String conversationId, RoomType roomType)
    throws SQLException {
    String conversationName = conversationId;
    Optional<RoomStatements.RoomInfo> roomInfo =
      mRoomStatements.getRoomInfo(conversationId, roomType);
    if (roomInfo.hasValue()) {
      final Optional<String> name = roomInfo.getValue().getName();
      if (name.hasValue()) {
        conversationName = name.getValue();
      }
    }
    return conversationName;
  }
}

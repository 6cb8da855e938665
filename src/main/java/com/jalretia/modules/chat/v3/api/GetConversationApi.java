/*
 * Answers a get-conversation request by building a container that describes either a room or a
 * one-to-one conversation. A room id is resolved to its owning server. That server checks
 * membership and builds the reply from its room and message tables; any other server forwards the
 * request there. A one-to-one request fans out into two partial requests, one to the local server
 * and one to the buddy's mail host. Each is answered by constructSingleConversation, and execute
 * merges the two partial answers into one reply. API version thresholds and the license's
 * meeting_rooms_features flag decide which fields appear.
 */
package com.jalretia.modules.chat.v3.api;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Error.ContainerDecoderException;
import com.jalretia.lib.Error.TimeoutError;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.CosConfig;
import com.jalretia.lib.provisioning.GlobalConfig;
import com.jalretia.modules.chat.v3.api.dto.v17.MeetingDTO;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.v3.server.db.sql.RoomStatements;
import com.jalretia.modules.chat.v3.server.db.sql.UserStatements;
import com.jalretia.modules.chat.v3.server.events.NotificationStatus;
import com.jalretia.modules.chat.v3.server.events.QueueStatus;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.exceptions.ForbiddenException;
import com.jalretia.modules.chat.v3.server.exceptions.NotFoundException;
import com.jalretia.modules.chat.v3.server.meetings.MeetingsApplicationHandler;
import com.jalretia.modules.chat.v3.server.meetings.exceptions.UserIsNotARoomMemberException;
import com.jalretia.modules.chat.v3.server.providers.UserProvider;
import com.jalretia.modules.chat.v3.server.video.VideoServerPoolService;
import com.jalretia.modules.chat.v3.server.websockets.MeetingManagerService;
import com.jalretia.modules.chat.v3.services.ClusterResolver;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.DeepCopy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base32;
import org.openzal.zal.Account;
import org.openzal.zal.Pair;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.lib.Clock;

/**
 * Holds only final injected collaborators, so each execute call reads all its data fresh from the
 * statements, provisioning, config and router.
 */
public class GetConversationApi
  implements Api
{
  /**
   * Used to forward room requests to their owning server and to send the two partial one-to-one
   * requests, whose answers are read back by index.
   */
  private final RequestRouter               mRequestRouter;
  private final ImMessageStatements         mImMessageStatements;
  private final ClusterResolver             mClusterResolver;
  private final RoomStatements              mRoomStatements;
  private final Provisioning                mProvisioning;
  private final MessageConverter            mMessageConverter;
  private final UserStatements              mUserStatements;
  private final MeetingManagerService       mMeetingManagerService;
  private final UserProvider                mUserProvider;
  private final CosConfig                   mCosConfig;
  private final GlobalConfig                mGlobalConfig;
  private final MeetingsApplicationHandler  mMeetingsApplicationHandler;
  private final VideoServerPoolService      mVideoServerPoolService;
  private final LicenseManager              mLicenseManager;
  /**
   * Used only to build the meeting hash of one-to-one conversations.
   */
  private final Clock                       mClock;

  @Inject
  public GetConversationApi(
    RequestRouter requestRouter,
    ImMessageStatements imMessageStatements,
    ClusterResolver clusterResolver,
    RoomStatements roomStatements,
    Provisioning provisioning,
    MessageConverter messageConverter,
    UserStatements userStatements,
    MeetingManagerService meetingManagerService,
    UserProvider userProvider,
    ConfigProvider configProvider,
    MeetingsApplicationHandler meetingsApplicationHandler,
    VideoServerPoolService videoServerPoolService,
    LicenseManager zxLicenseManager,
    Clock clock
  )
  {
    mRequestRouter = requestRouter;
    mImMessageStatements = imMessageStatements;
    mClusterResolver = clusterResolver;
    mRoomStatements = roomStatements;
    mProvisioning = provisioning;
    mMessageConverter = messageConverter;
    mUserStatements = userStatements;
    mMeetingManagerService = meetingManagerService;
    mUserProvider = userProvider;
    // Only the COS and global configuration objects are kept; the provider itself is not stored.
    mCosConfig = configProvider.getCosConfig();
    mGlobalConfig = configProvider.getGlobalConfig();
    mMeetingsApplicationHandler = meetingsApplicationHandler;
    mVideoServerPoolService = videoServerPoolService;
    mLicenseManager = zxLicenseManager;
    mClock = clock;
  }

  @Override
  public Answer execute( Request request )
    throws TimeoutError, SQLException, ServiceUnavailableException, ContainerDecoderException
  {
    // Room and one-to-one conversations arrive under the same key, and isSingleConversationId
    // picks which of the two paths below handles it.
    String conversationId = request.getBody().getString( "conversation_id" );
    boolean isSingleConversation = TeamUtils.isSingleConversationId( conversationId );
    String userId = request.getUserId();

    if( !isSingleConversation )
    {
      // An empty result means no server is known for this room, which ends in server_not_found.
      Optional<String> server = mClusterResolver.resolveRoom( conversationId );
      if( server.hasValue() )
      {
        // Only the server named for the room reads its tables; for any other name the request goes
        // on to that server.
        if( mProvisioning.getLocalServer().getName().equals( server.get() ) )
        {
          Optional<RoomType> roomType = mRoomStatements.getRoomType( conversationId );
          if( !roomType.hasValue() )
          {
            return new NotFoundException(
              "room_type_not_found",
              "Room type not found"
            ).fillRequestAnswer( request );
          }

          // For a channel, access is checked against the parent space's members, and the channel's
          // own member list is used only to build the reply. Other room types check the room's
          // members. A space member who is not in the channel therefore passes, but later gets an
          // empty unread list.
          List<String> members = mRoomStatements.getMembers( conversationId );
          List<String> spaceMembers = new ArrayList<>( 1 );
          Optional<RoomStatements.RoomInfo> roomInfo = mRoomStatements.getRoomInfo(
            conversationId,
            roomType.get() );
          if( RoomType.Channel.equals( roomType.get() ) )
          {
            // A channel must have room info with a space id here, since both are read with get()
            // and no presence check.
            spaceMembers = mRoomStatements.getMembers( roomInfo.get().getSpaceId().get() );
          }
          if( RoomType.Channel.equals( roomType.get() ) && !spaceMembers.contains( userId )
            || !RoomType.Channel.equals( roomType.get() ) && !members.contains( userId ) )
          {
            return new ForbiddenException(
              "user_is_not_a_member",
              "User " + userId + " is not a room member"
            ).fillRequestAnswer( request );
          }

          // An empty room comes back as a container holding an error key rather than as an
          // exception, and is mapped to 404 below.
          Container reply = constructRoomConversation(
            request.getApiVersion(),
            mUserProvider.getUserById( userId ),
            conversationId,
            roomType.get(),
            roomInfo.get(),
            members
          );

          return request.answer(
            reply.has( "error" ) ? 404 : 200,
            reply
          );
        }
        // The forwarded request keeps the body, user and API version and is marked non-partial, so
        // the target server runs this same room path with a local match.
        return mRequestRouter.processRequest(
          new Request(
            server.get(),
            mProvisioning.getLocalServer().getName(),
            userId,
            request.getApiVersion(),
            request.getApiName(),
            false,
            request.getBody()
          )
        ).from( request );
      }
      else
      {
        return new NotFoundException(
          "server_not_found",
          "Server destination not found"
        ).fillRequestAnswer( request );
      }
    }
    // For a partial request the account comes from the body's user_id, which the fan-out below
    // sets to the caller or the buddy; otherwise it is the calling user.
    Account userAccount = mProvisioning.assertAccountById(
      request.isPartial() ?
      request.getBody().getString( "user_id" ) :
      userId
    );
    String buddyId = TeamUtils.getBuddy(
      userAccount.getId(),
      conversationId
    );
    // Unlike the lookup above, this result is null-checked and turned into user_not_found.
    Account buddy = mProvisioning.getAccountById( buddyId );
    if( buddy == null )
    {
      return new NotFoundException(
        "user_not_found",
        "User " + buddyId + " not found"
      ).fillRequestAnswer( request );
    }
    if( request.isPartial() )
    {
      // True whenever the resolved buddy is not the calling user; the flag is passed on to
      // queryUnreadMessageIds for this side's unread list.
      boolean skipConversationCreated = !userId.equals( buddy.getId() );
      Optional<Container> container = constructSingleConversation(
        request.getApiVersion(),
        conversationId,
        userAccount,
        buddy,
        skipConversationCreated,
        request.getBody().optLong( "last_clear_date", 0 )
      );
      if( container.hasValue() )
      {
        return request.answer( 200, container.get() );
      }
      else
      {
        return new NotFoundException( "conversation_not_found", "Conversation not found" )
          .fillRequestAnswer( request );
      }
    }
    else
    {
      // Clear timestamps apply from API version 11 on; below that the value stays 0 and is not
      // used to drop last_message. Both sides receive the same value.
      long lastClearDate = 0L;
      if( request.getApiVersion() >= 11 )
      {
        lastClearDate = mRoomStatements.getUserClearConversationTimestamp( userId, buddy.getId() );
      }
      // The two partial bodies differ only in user_id, which selects whose side each target server
      // builds.
      Container selfRequest = new ContainerImpl();
      selfRequest.putString( "conversation_id", conversationId );
      selfRequest.putString( "user_id", userId );
      selfRequest.putLong( "last_clear_date", lastClearDate );

      Container buddyRequest = new ContainerImpl();
      buddyRequest.putString( "conversation_id", conversationId );
      buddyRequest.putString( "user_id", buddy.getId() );
      buddyRequest.putLong( "last_clear_date", lastClearDate );

      // Both requests are partial and carry the caller as request user. The first runs on this
      // server for the caller's side; the second runs on the buddy's mail host for the buddy's
      // side. Answers are taken by index 0 and 1, so their order must match this list.
      List<Answer> answers = mRequestRouter.processRequests(
        Arrays.asList(
          new Request(
            mProvisioning.getLocalServer().getName(),
            mProvisioning.getLocalServer().getName(),
            userAccount.getId(),
            request.getApiVersion(),
            request.getApiName(),
            true,
            selfRequest
          )
          ,
          new Request(
            buddy.getMailHost(),
            mProvisioning.getLocalServer().getName(),
            userAccount.getId(),
            request.getApiVersion(),
            request.getApiName(),
            true,
            buddyRequest
          )
        )
      );
      Container userResponse = answers.get( 0 ).getBody();
      Container buddyResponse = answers.get( 1 ).getBody();
      // If either side found no messages between the pair, the whole conversation is reported
      // missing.
      if( userResponse.optString( "error", "" ).equals( "conversation_not_found" )
        || buddyResponse.optString( "error", "" ).equals( "conversation_not_found" ) )
      {
        return new NotFoundException( "conversation_not_found", "Conversation not found" )
          .fillRequestAnswer( request );
      }

      // The caller's answer is the base; only members, last_message, meeting and the unread list
      // are then taken from the buddy's answer.
      Container mergedAnswer = DeepCopy.cloneContainer( userResponse );
      List<Container> newMembers = new ArrayList<>();
      for( Container current : userResponse.getListContainer( "members" ) )
      {
        newMembers.add( current );
      }
      // A buddy-side member replaces any caller-side entry with the same user_id, but only if it
      // has last_read. Without last_read it is dropped, not added. Example: caller side lists B,
      // buddy side lists A with last_read 500, so members become [B, A].
      for( Container current : buddyResponse.getListContainer( "members" ) )
      {
        if( current.has( "last_read" ) )
        {
          for( Container newMember : newMembers )
          {
            if( current.getString( "user_id" ).equals( newMember.getString( "user_id" ) ) )
            {
              newMembers.remove( newMember );
              break;
            }
          }
          newMembers.add( current );
        }
      }

      // Decided by the caller's COS only; when set, every merged member gets last_read 0,
      // including entries that had none.
      if( ( request.getApiVersion() >= 11 ) && mCosConfig.hideMessageReads( userAccount.getCOS() ) )
      {
        newMembers.forEach( member -> member.putLong( "last_read", 0L ) );
      }

      mergedAnswer.putListContainer( "members", newMembers );
      // The newer of the two last messages wins, and a caller-side conversation_created message is
      // always replaced by the buddy's. Example: buddy date 1200 and caller date 1000 selects the
      // buddy's message.
      long buddyLastMessageTimestamp = buddyResponse.getContainer( "last_message" ).getLong( "date" );
      long userLastMessageTimestamp = mergedAnswer.getContainer( "last_message" ).getLong( "date" );
      if( buddyLastMessageTimestamp > userLastMessageTimestamp
        || "conversation_created".equals( mergedAnswer.getContainer( "last_message" )
        .getString( "type" ) ) )
      {
        mergedAnswer.putContainer( "last_message", buddyResponse.getContainer( "last_message" ) );
      }
      // A last message older than the clear timestamp is removed. Example: cleared at 2000 with a
      // last message at 1500 drops last_message.
      if( lastClearDate > 0
        && lastClearDate > mergedAnswer.getContainer( "last_message" ).getLong( "date" ) )
      {
        mergedAnswer.remove( "last_message" );
      }

      // The buddy side's meeting takes precedence when both answers carry one.
      if( buddyResponse.has( "meeting" ) )
      {
        mergedAnswer.putContainer( "meeting", buddyResponse.getContainer( "meeting" ) );
      }
      else if( userResponse.has( "meeting" ) )
      {
        mergedAnswer.putContainer( "meeting", userResponse.getContainer( "meeting" ) );
      }
      // The unread id list comes wholly from the buddy side's answer, replacing the one copied
      // from the caller's answer.
      mergedAnswer.putListString(
        "ordered_unread_message_ids",
        buddyResponse.getListString( "ordered_unread_message_ids" )
      );
      return request.answer( 200, mergedAnswer );
    }
  }

  /**
   * Builds the local room reply from the newest message, the members with their read marks, the
   * room info, meeting state and clear and notification settings. A room with no messages yields a
   * container with error not_found, because later steps read last_message.
   */
  private Container constructRoomConversation( int apiVersion,
                                               UserProvider.User user,
                                               String conversationId,
                                               RoomType roomType,
                                               RoomStatements.RoomInfo roomInfo,
                                               List<String> members )
    throws SQLException
  {
    Container conversation = new ContainerImpl();

    // An empty user id with limit 1 fetches the room's newest message, which also serves as the
    // emptiness check.
    List<ImMessage> messagesList = mImMessageStatements.query(
      "",
      conversationId,
      Optional.empty(),
      Optional.empty(),
      Optional.of( 1 )
    );
    if( messagesList.isEmpty() )
    {
      ZELog.chat.warn( "Conversation " + conversationId + " is empty for user " + user.getId() );
      Container answer = new ContainerImpl();
      answer.putString( "error", "not_found" );
      return answer;
    }
    conversation.putContainer(
      "last_message",
      mMessageConverter.convertConversationMessage(
        conversationId,
        messagesList.get( 0 )
      )
    );

    ContainerListContainer containerMembers = new ContainerListContainer();
    List<String> temporaryUsers = mRoomStatements.getTemporaryMembers( conversationId );
    // last_read is set before the account lookup, so a member whose account no longer exists keeps
    // it and is marked deleted, without email, anonymous or temporary.
    for( String memberId : members )
    {
      Container memberContainer = new ContainerImpl();
      memberContainer.putString( "user_id", memberId );
      // The first element of the returned pair is the read timestamp and is cast to Long.
      memberContainer.putLong(
        "last_read",
        (Long) mImMessageStatements.getLastMessageRead(
          memberId,
          conversationId
        ).getFirst()
      );
      try
      {
        UserProvider.User member = mUserProvider.getUserById( memberId );
        memberContainer.putString( "email", member.getName() );
        memberContainer.putBoolean( "anonymous", member.isAnonymous() );
        memberContainer.putBoolean( "temporary", temporaryUsers.contains( memberId ) );
        memberContainer.putBoolean( "deleted", false );
      }
      catch( NoSuchAccountException ex )
      {
        memberContainer.putBoolean( "deleted", true );
      }
      containerMembers.add( memberContainer );
    }
    conversation.putString( "id", conversationId );
    conversation.putString( "type", roomType.toTeam() );
    conversation.putListContainer( "members", containerMembers );
    conversation.putString(
      "topic",
      roomInfo.getTopic().optValue( "" )
    );
    // For a channel, owners come from the parent space and only space_id is added; other rooms add
    // their own owners list. Members are appended afterwards only to choose an account below.
    // Owners come first, so the first owner with an existing account is preferred, then members in
    // list order.
    List<String> owners = new ArrayList<>();
    if( RoomType.Channel.equals( roomType ) )
    {
      owners.addAll( mRoomStatements.getOwners( roomInfo.getSpaceId().get() ) );
      conversation.putString( "space_id", roomInfo.getSpaceId().getValue() );
    }
    else
    {
      owners.addAll( mRoomStatements.getOwners( conversationId ) );
      conversation.putListString( "owners", owners );
    }
    owners.addAll( members );

    java.util.Optional<Account> roomMember = owners
      .stream()
      .map( mProvisioning::getAccountById )
      .filter( Objects::nonNull )
      .findFirst();

    // The instant-meeting link is used unless all three hold: API version 17 or later, video
    // server instances configured, and the license flag set. The link is built on the chosen
    // account's domain; with no account found, neither public_url nor creator_id is set.
    if( apiVersion < 17 || !mVideoServerPoolService.hasInstancesConfigured() ||
      !(Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures().getOrDefault( "meeting_rooms_features", false ) )
    {
      if( roomMember.isPresent() )
      {
        // creator_id is sent only for API versions 4 through 12 and holds the chosen account's id.
        if( ( apiVersion > 3 ) && ( apiVersion < 13 ) )
        {
          conversation.putString( "creator_id", roomMember.get().getId() );
        }
        String instantMeetingLink = Utils.getPublicURLForDomain(
          mProvisioning.getLocalServer(),
          mProvisioning.assertDomainById( roomMember.get().getDomainId() ),
          "/zx/team/instant-meeting/"
            + InstantMeetingUtils.encodeId( conversationId )
        );
        conversation.putString( "public_url", instantMeetingLink );
      }
    }

    if( roomInfo.getHash().hasValue() )
    {
      conversation.putString( "hash", roomInfo.getHash().get() );
    }
    if( roomInfo.getName().hasValue() )
    {
      conversation.putString( "name", roomInfo.getName().getValue() );
    }
    if( roomInfo.getImageUpdate().hasValue() )
    {
      // The image name is the Base32 text of conversationId, a dash and the image update value,
      // under the requesting user's domain URL. A new update value therefore gives a new URL.
      conversation.putString(
        "image_url",
        new StringBuilder()
          .append(
            Utils.getPublicURLForDomain(
              mProvisioning.getLocalServer(),
              mProvisioning.assertDomainById( user.getDomainId() ),
              "/zx/team"
            )
          ).append( "/" )
          .append( "getImage" ).append( "?" )
          .append( "image_name" ).append( "=" )
          .append(
            new Base32().encodeAsString(
              ( conversationId + "-"
                + roomInfo.getImageUpdate().getValue() ).getBytes()
            )
          )
          .toString()
      );
    }
    if( roomInfo.getUserId().hasValue() )
    {
      conversation.putString( "user_id", roomInfo.getUserId().get() );
    }
    // Meeting state for rooms is looked up by the room id.
    addMeetingInformation( user.getId(), conversation, conversationId );

    if( apiVersion >= 17 )
    {
      // Only queue entries whose status is PENDING are listed, by user id.
      List<String> queuedMembers = mRoomStatements.listQueue( conversationId )
        .stream()
        .filter( member -> QueueStatus.PENDING.equals( member.getSecond() ) )
        .map( Pair::getFirst )
        .collect( Collectors.toList() );
      conversation.putListString( "queued_members", queuedMembers );
    }

    // Stays 0 below version 11 and for instant meetings and user rooms, and that 0 is what the
    // unread query below receives.
    long lastClearDate = 0L;
    if( apiVersion >= 11 )
    {
      if( !( roomType.equals( RoomType.InstantMeeting ) || roomType.equals( RoomType.UserRoom ) ) )
      {
        lastClearDate = mRoomStatements.getUserClearConversationTimestamp(
          user.getId(),
          conversationId
        );
        if( lastClearDate > 0 )
        {
          conversation.putLong( "last_clear_date", lastClearDate );
        }
        // last_message can be read without a check because an empty room returned early.
        long lastMessageTimestamp = conversation.getContainer( "last_message" ).getLong( "date" );
        if( lastClearDate > lastMessageTimestamp )
        {
          conversation.remove( "last_message" );
        }
      }
      boolean hasToHideMessageReads;
      // Falls back to the global setting when no account is found for the user.
      Account account = mProvisioning.getAccountById( user.getId() );
      if( account != null )
      {
        hasToHideMessageReads = mCosConfig.hideMessageReads( account.getCOS() );
      }
      else
      {
        hasToHideMessageReads = mGlobalConfig.hideMessageReads();
      }
      if( hasToHideMessageReads )
      {
        // Only members carrying last_read are reset, and every member built above carries one.
        conversation.getListContainer( "members" ).forEach( member -> {
          if( member.has( "last_read" ) )
          {
            member.putLong( "last_read", 0L );
          }
        } );
      }
    }
    List<String> unReadMessageIds = mImMessageStatements.queryUnreadRoomMessageIds(
      conversationId,
      user.getId(),
      lastClearDate
    );
    // Unread ids go only to members of the room itself; a channel viewer admitted through space
    // membership gets an empty list.
    conversation.putListString(
      "ordered_unread_message_ids",
      members.contains( user.getId() )
        ? unReadMessageIds
        : Collections.emptyList()
    );
    // notification_status is added from version 10, and only for rooms other than instant meetings
    // and user rooms.
    if( !( roomType.equals( RoomType.InstantMeeting ) || roomType.equals( RoomType.UserRoom ) )
      && apiVersion >= 10 )
    {
      NotificationStatus notificationStatus = mRoomStatements.checkConversationNotificationStatus(
        user.getId(),
        conversationId
      );
      conversation.putString( "notification_status", notificationStatus.toString() );
    }
    return conversation;
  }

  /**
   * Builds one side of a one-to-one conversation: user is the side whose tables are read, buddy
   * the other party. Returns empty when the pair has no messages, which execute reports as
   * conversation_not_found. Filtering last_message by the clear date is left to execute after
   * merging.
   */
  private Optional<Container> constructSingleConversation( int apiVersion,
                                                           String conversationId,
                                                           Account user,
                                                           Account buddy,
                                                           boolean skipConversationCreated,
                                                           long lastClearDate )
    throws SQLException
  {
    Container conversation = new ContainerImpl();

    // Limit 1 returns the newest message between the pair, used both as the emptiness check and as
    // last_message.
    List<ImMessage> list = mImMessageStatements.query(
      user.getId(),
      buddy.getId(),
      Optional.empty(),
      Optional.empty(),
      Optional.of( 1 )
    );
    if( list.isEmpty() )
    {
      return Optional.empty();
    }
    ImMessage message = list.get( 0 );
    List<String> unReadMessageIds = mImMessageStatements.queryUnreadMessageIds(
      user.getId(),
      buddy.getId(),
      skipConversationCreated,
      lastClearDate
    );

    conversation.putString( "id", conversationId );
    conversation.putString( "type", "single" );
    conversation.putListString( "ordered_unread_message_ids", unReadMessageIds );
    // The member list describes only the buddy; the buddy side of the fan-out supplies the other
    // entry.
    conversation.putListContainer( "members", createMemberInSingleConversation( user, buddy ) );
    conversation.putContainer(
      "last_message",
      mMessageConverter.convertConversationMessage(
        conversationId,
        message
      )
    );

    // image_url needs both an image_update stamp in the buddy's info and a stored image. Its name
    // is the Base32 text of the buddy id, a dash and that stamp, on the buddy's domain.
    Container userInfo = mUserStatements.getUserInfo( buddy.getId() );
    conversation.putString( "topic", buddy.getDisplayName() );
    if( userInfo.has( "image_update" ) )
    {
      if( mUserStatements.getUserImage( buddy.getId() ).hasValue() )
      {
        conversation.putString(
          "image_url",
          new StringBuilder()
            .append(
              Utils.getPublicURLForDomain(
                mProvisioning.getLocalServer(),
                mProvisioning.assertDomainById( buddy.getDomainId() ),
                "/zx/team"
              )
            ).append( "/" )
            .append( "getImage" ).append( "?" )
            .append( "image_name" ).append( "=" )
            .append(
              new Base32().encodeAsString(
                ( buddy.getId() + "-"
                  + userInfo.getLong( "image_update" ) ).getBytes()
              )
            )
            .toString()
        );
      }
    }
    if( apiVersion >= 10 )
    {
      NotificationStatus notificationStatus = mRoomStatements.checkConversationNotificationStatus(
        user.getId(),
        buddy.getId()
      );
      conversation.putString( "notification_status", notificationStatus.toString() );
    }
    // The clear timestamp is echoed only when positive.
    if( lastClearDate > 0 )
    {
      conversation.putLong( "last_clear_date", lastClearDate );
    }

    // Same gate as for rooms. When it holds, the reply gets a hash from encodeUuidHash, and
    // meetings are looked up by conversation id. Otherwise an instant-meeting link is built on the
    // user's domain, and meetings are looked up by the buddy's id.
    if( apiVersion >= 17 && mVideoServerPoolService.hasInstancesConfigured() &&
        (Boolean) mLicenseManager.getLicense().getModule( "ZxChat" ).getExtraFeatures()
        .getOrDefault( "meeting_rooms_features", false ) )
    {
      conversation.putString( "hash", TeamUtils.encodeUuidHash( conversationId, mClock ) );
      addMeetingInformation( user.getId(), conversation, conversationId );
    }
    else
    {
      String instantMeetingLink = Utils.getPublicURLForDomain(
        mProvisioning.getLocalServer(),
        mProvisioning.assertDomainById( user.getDomainId() ),
        "/zx/team/instant-meeting/"
          + InstantMeetingUtils.encodeId( conversationId )
      );
      conversation.putString( "public_url", instantMeetingLink );
      addMeetingInformation( user.getId(), conversation, buddy.getId() );
    }

    return Optional.of( conversation );
  }

  /**
   * Adds a meeting container to body when one exists for the given key. A meeting known to the
   * meeting manager takes precedence and gives meeting_id plus started_date when known. Otherwise
   * the meetings handler is asked on behalf of userId, and any meeting it returns is encoded as a
   * MeetingDTO. Nothing is added when neither has a meeting.
   */
  private void addMeetingInformation( String userId, Container body, String conversationId )
    throws SQLException
  {
    if( mMeetingManagerService.hasMeeting( conversationId ) )
    {
      Container meeting = new ContainerImpl();
      meeting.putString( "meeting_id", conversationId );
      Optional<Long> startDate = mMeetingManagerService.getStartDate( conversationId );
      if( startDate.hasValue() )
      {
        meeting.putLong( "started_date", startDate.getValue() );
      }
      body.putContainer( "meeting", meeting );
    }
    else
    {
      try
      {
        mMeetingsApplicationHandler.getMeetingByRoomId( userId, conversationId )
          .ifPresent( meeting -> body.putContainer(
              "meeting",
              new MeetingDTO(
                  meeting.getId(),
                  meeting.getRoomId(),
                  meeting.getName(),
                  meeting.getMembers(),
                  meeting.getStartedAt(),
                  meeting.isScheduled()
              ).encode()
          ));
      }
      catch( UserIsNotARoomMemberException ignored )
      {
        // We must provide meeting information only to room members
      }
    }
  }

  /**
   * Returns a one-element list for the remote party only. last_read is the remote's read mark in
   * the conversation with local, falling back to the first message timestamp when that mark is 0.
   * It is left out when there is no first message either.
   */
  private ContainerListContainer createMemberInSingleConversation( Account local, Account remote )
    throws SQLException
  {
    ContainerListContainer members = new ContainerListContainer();

    Container member = new ContainerImpl();
    member.putString( "user_id", remote.getId() );
    member.putBoolean( "anonymous", false );
    member.putString( "email", remote.getName() );
    Pair<Long, String> pair = mImMessageStatements.getLastMessageRead(
      remote.getId(),
      local.getId()
    );
    long timestamp = pair.getFirst();
    // A zero mark counts as never read. Example: mark 0 with the first message at 300 gives
    // last_read 300.
    if( timestamp == 0 )
    {
      Optional<Long> firstMessageTimestamp = mImMessageStatements
        .getFirstMessageSingleConversationTimestamp(
        local.getId(),
        remote.getId()
      );
      if( firstMessageTimestamp.hasValue() )
      {
        member.putLong( "last_read", firstMessageTimestamp.getValue() );
      }
    }
    else
    {
      member.putLong( "last_read", timestamp );
    }

    members.add( member );
    return members;
  }
}

/*
 * Rebroadcasts chat events aimed at room addresses (groups, instant meetings, spaces and channels)
 * to the right room members. Each `interpret` overload returns an anonymous `EventInterceptor`
 * that closes over the incoming event. When its `intercept` runs with a target room address, it
 * asks the injected room accessor about membership, room type, topic, owners and online addresses,
 * and then dispatches new events through an event manager. The class holds no mutable state of its
 * own; all room state lives behind the accessor and the message statements. Room creation may
 * record a creation row in the message store. Destroying an instant meeting queues a background
 * activity that emails the stored history to the owner, with the other members in blind copy.
 */
package com.jalretia.modules.chat.server.room;

import com.google.inject.Inject;
import com.jalretia.lib.EmailMessage;
import com.jalretia.lib.EmailMessageFactory;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.Optional;
import com.jalretia.lib.UTF8Control;
import com.jalretia.lib.Visitor;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.activities.ActivityManager;
import com.tordara.jalretia.lib.log.ChatLog;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.AnyServerAddress;
import com.jalretia.modules.chat.server.address.ChatAddress;
import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.sql.ImMessageStatements;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventDiscovery;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.EventJingle;
import com.jalretia.modules.chat.server.events.EventJingleSessionAccept;
import com.jalretia.modules.chat.server.events.EventJingleSessionInitiate;
import com.jalretia.modules.chat.server.events.EventJingleSessionNegotiation;
import com.jalretia.modules.chat.server.events.EventJingleSessionTerminate;
import com.jalretia.modules.chat.server.events.EventJingleTransportInfo;
import com.jalretia.modules.chat.server.events.EventLastMessageInfo;
import com.jalretia.modules.chat.server.events.EventManager;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventMessageAck;
import com.jalretia.modules.chat.server.events.EventRoomTopic;
import com.jalretia.modules.chat.server.events.EventSharedFile;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.server.events.ZxCreateRoomEvent;
import com.jalretia.modules.chat.server.events.ZxDestroyRoomEvent;
import com.jalretia.modules.chat.server.events.ZxEventIqResult;
import com.jalretia.modules.chat.server.events.ZxStubEventInterceptorFactory;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.exceptions.UnavailableResource;
import com.jalretia.modules.chat.server.interceptors.EventInterceptor;
import com.jalretia.modules.chat.server.interceptors.StubEventInterceptor;
import com.jalretia.modules.chat.server.soap.command.ZxSoapCommandInstantMeetingCreate;
import com.jalretia.modules.chat.server.status.FixedStatus;
import com.jalretia.modules.chat.server.status.Status;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.format.DateTimeFormat;
import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

/**
 * Extends the stub factory and overrides one `interpret` per room-relevant event type. Each
 * override returns an interceptor whose boolean result depends on the case, as described at each
 * method.
 */
public class RoomServiceInterpreter extends ZxStubEventInterceptorFactory
{
  /**
   * Source of room state for every interceptor: subscriptions, room type, topic, owners, online
   * member addresses and the mapping between original and in-room addresses.
   */
  private final RoomAccessor          mRoomAccessor;
  private final EventManager          mEventManager;
  private final Provisioning          mProvisioning;
  /**
   * Converts domain strings from their stored form in the group and space creation paths.
   */
  private final ChatDbAddressConverter mChatDbAddressConverter;
  /**
   * Message store used to record group creation, compute last-message info and load instant
   * meeting history.
   */
  private final ImMessageStatements    mImMessageStatements;
  private final EmailTransport          mEmailTransport;
  /**
   * Runs the history email work in `sendHistoryEmail`, so `intercept` does not wait for the query
   * and the send.
   */
  private final ActivityManager          mActivityManager;
  private final EmailMessageFactory       mEmailMessageFactory;

  /**
   * Constructed by injection and only stores the collaborators; no work happens until an
   * interceptor runs.
   */
  @Inject
  public RoomServiceInterpreter(
    RoomAccessor roomAccessor,
    EventManager eventManager,
    Provisioning provisioning,
    ChatDbAddressConverter chatDbAddressConverter,
    ImMessageStatements imMessageStatements,
    EmailTransport emailTransport,
    ActivityManager activityManager,
    EmailMessageFactory emailMessageFactory
  )
  {
    mRoomAccessor = roomAccessor;
    mEventManager = eventManager;
    mProvisioning = provisioning;
    mChatDbAddressConverter = chatDbAddressConverter;
    mImMessageStatements = imMessageStatements;
    mEmailTransport = emailTransport;
    mActivityManager = activityManager;
    mEmailMessageFactory = emailMessageFactory;
  }

  /**
   * IQ results are never handled here: the interceptor dispatches nothing and always returns
   * false.
   */
  @Override
  public EventInterceptor interpret(ZxEventIqResult event) throws ChatException
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept( EventManager eventManager, SpecificAddress target ) throws ChatException
      {
        return false;
      }
    };
  }

  /**
   * A shared file is relayed only when the sender has an in-room address and the target is the
   * bare room, meaning its resource part is empty. In every other case nothing is dispatched, but
   * true is still returned.
   */
  @Override
  public EventInterceptor interpret(final EventSharedFile event)
      throws ChatException
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress targetRoomAddress) throws ChatException
      {
        // Maps the sender to its address inside the room; an empty result means the sender is not
        // a member of that room.
        Optional<SpecificAddress> senderRoomAddress = mRoomAccessor.toRoomAddress(targetRoomAddress, event.getSender());

        if (senderRoomAddress.hasValue() && targetRoomAddress.resource().isEmpty())
        {
          // Space rooms do not carry files themselves, so the interceptor returns false for them
          // before anything is dispatched.
          final RoomType roomType = mRoomAccessor.getRoomType(targetRoomAddress);
          if (roomType == RoomType.Space)
            return false;

          // The copy is re-sourced to the sender's in-room address and addressed to a snapshot of
          // the room's online original addresses. Its event type comes from the room type.
          eventManager.dispatchUnfilteredEvent(
              event.createCopy(
                  senderRoomAddress.getValue(),
                  new Target(mRoomAccessor.snapshotOnlineOriginalAddresses(targetRoomAddress)),
                  roomType.toEventType(),
                  Optional.sEmptyInstance
              )
          );
        }
        return true;
      }
    };
  }

  /**
   * Adds the invitee to the room, announces them to the current online members and delivers the
   * invite. For a space, the same steps are repeated for its general channel.
   */
  @Override
  public EventInterceptor interpret(final EventInviteToRoom eventInviteToRoom)
  {
    // Add member to a room

    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress target) throws ChatException
      {
        SpecificAddress inviter = eventInviteToRoom.getInviter();
        SpecificAddress roomAddress = eventInviteToRoom.getRoomAddress();
        // The invitee is carried in the target's resource part, so a target whose resource names a
        // user becomes that user's address.
        SpecificAddress invitedAddress = new SpecificAddress( target.resource() );

        // The invite is refused only when both checks fail. An inviter who is subscribed can add
        // anyone, and a joinable room accepts the invitee even from a non-member.
        if ( !mRoomAccessor.isSubscribed( roomAddress, inviter ) && !mRoomAccessor.isJoinable( roomAddress, invitedAddress ) )
        {
          return false;
        }

        // The subscription must be added before `toRoomAddress` on the next line. That call's
        // `getValue` relies on the invitee already having an in-room address.
        mRoomAccessor.addSubscription( roomAddress, invitedAddress );
        // Existing online members first see the new member as Offline; real presence follows once
        // the invitee's own status reaches the room.
        mEventManager.dispatchUnfilteredEvent(new EventStatusChanged(mRoomAccessor.toRoomAddress( roomAddress, invitedAddress ).getValue(), new Target(mRoomAccessor.snapshotOnlineOriginalAddresses(roomAddress)), FixedStatus.Offline, eventInviteToRoom.getRoomType().toEventType()));
        // The invite is addressed only to the invitee and names the room without a resource. The
        // room type comes from the invite event.
        mEventManager.dispatchUnfilteredEvent( new EventInviteToRoom( eventInviteToRoom.getRoomType(), inviter, new Target(invitedAddress), roomAddress.withoutResource(), eventInviteToRoom.getInviteMessage() ));

        if( mRoomAccessor.getRoomType( roomAddress ) == RoomType.Space )
        {
          // A space's general channel address is "general#" followed by the space address; for
          // example, space "team@host" gives "general#team@host".
          SpecificAddress generalChannelAddress = new SpecificAddress( "general#" + roomAddress.toString() );
          mRoomAccessor.addSubscription( generalChannelAddress, invitedAddress );
          // The channel status goes to the online members of the space, not of the channel, and
          // uses the channel target type.
          mEventManager.dispatchUnfilteredEvent(new EventStatusChanged(mRoomAccessor.toRoomAddress( generalChannelAddress, invitedAddress ).getValue(), new Target(mRoomAccessor.snapshotOnlineOriginalAddresses(roomAddress)), FixedStatus.Offline, TargetType.Channel));
          mEventManager.dispatchUnfilteredEvent( new EventInviteToRoom( eventInviteToRoom.getRoomType(), inviter, new Target(invitedAddress), generalChannelAddress, eventInviteToRoom.getInviteMessage() ));
        }

        return true;
      }
    };
  }

  /**
   * Creates a room of the requested type, subscribes the creator and invitees, then announces the
   * room. Spaces also chain the creation of a general channel, and channels are advertised to the
   * rest of their space.
   */
  @Override
  public EventInterceptor interpret(final ZxCreateRoomEvent event)
      throws ChatException
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress target) throws ChatException
      {
        // `spaceAddressOfChannel` is set only in the Channel case and is read only in the Channel
        // block near the end.
        SpecificAddress roomAddress, spaceAddressOfChannel = null;

        switch (event.getRoomType())
        {
          case Group:
            // Group rooms get a fresh random UUID, then "#@", then the sender's domain converted
            // by `fromDb`. Each group creation therefore yields a distinct address.
            roomAddress = new SpecificAddress( UUID.randomUUID()+"#@"+mChatDbAddressConverter.fromDb( event.getSenderAddress().getDomain() ) );
            mRoomAccessor.addGroup( roomAddress, event.getTopic() );

            {
              String senderAddress = event.getSender().toString();
              // Records a ConversationCreated row with empty text fields. It uses the creation
              // event's id and timestamp, with the creator as sender and the room as recipient.
              ImMessage roomCreated = new ImMessage(
                  event.getId().toString(),
                  event.getTimestamp(),
                  0,
                  EventType.ConversationCreated,
                  TargetType.GroupChat,
                  (short) event.getTimestamp(),
                  senderAddress,
                  roomAddress.toString(),
                  "",
                  "",
                  ""
              );
              // The creation row and the creator's read marker are written together. An SQL
              // failure is only logged, and creation continues because the group already exists in
              // the accessor.
              try {
                mImMessageStatements.insert(roomCreated);
                // Marks the creation row as read by the creator, so it does not show up as unread
                // for them.
                mImMessageStatements.upsertMessageRead(senderAddress, roomAddress.toString(), event.getTimestamp(), event.getId().toString());
              } catch (SQLException e) {
                ChatLog.log.warn("Cannot save history for " + target.toString() + ": " + ZEUtils.exceptionToString(e));
              }
            }

            break;

          // Instant meetings use the address carried by the event; `getValue` assumes it is
          // present.
          case InstantMeeting:
            roomAddress = event.getRoomAddress().getValue();

            // Before creating a new instant meeting, every other instant meeting among the
            // sender's related rooms that this sender owns receives a destroy request. Owners are
            // compared as bare address strings, so the resource does not matter.
            List<SpecificAddress> relatedRooms = mRoomAccessor.getRelatedRooms(event.getSenderAddress());
            for (SpecificAddress room: relatedRooms)
            {
              if( mRoomAccessor.getRoomType(room) != RoomType.InstantMeeting )
                continue;

              final List<SpecificAddress> roomOwner = mRoomAccessor.getRoomOwner( room );
              for( SpecificAddress owner: roomOwner )
              {
                if( !owner.withoutResource().toString().equals(event.getSenderAddress().withoutResource().toString()) )
                  continue;

                eventManager.dispatchUnfilteredEvent(
                    ZxDestroyRoomEvent.buildDestroyRoomRequestEvent(event.getSenderAddress(), room, "")
                );
              }
            }

            // Only the server named as the designated target stores the meeting. Any other server
            // returns false here, before any subscription, but destroy requests for the sender's
            // older meetings have already been dispatched.
            if( event.getDesignatedTarget().toSingleAddress().equals( mProvisioning.getLocalServer().getName() ) )
            {
              mRoomAccessor.addInstantMeeting( roomAddress, event.getTopic(), event.getSenderAddress() );
            }
            else
            {
              return false;
            }
            break;

          // A space address is split at its first '@'. The part before it is kept as the name, and
          // the domain after it is converted with `fromDb`. The raw address must contain '@': with
          // no '@', `indexOf` gives -1 and `substring(0, -1)` throws.
          case Space:
            final String rawAddress = event.getRoomAddress().getValue().toString();
            final int idx = rawAddress.indexOf( '@' );
            final String domain = rawAddress.substring( idx + 1 );
            final String name = rawAddress.substring( 0, idx );
            roomAddress = new SpecificAddress( name + '@' + mChatDbAddressConverter.fromDb( domain ) );

            // The sender's bare address is stored as the only owner of the space.
            mRoomAccessor.addSpace( roomAddress, event.getTopic(), Collections.singletonList( event.getSenderAddress().withoutResource() ) );
            break;

          // A channel address has the form "name#space": for example, "news#team@host" yields the
          // channel name "news" and the space "team@host". It is split at the first '#'.
          case Channel:
            roomAddress = event.getRoomAddress().getValue();

            String address = roomAddress.withoutResource().toString();
            int hashIdx = address.indexOf( '#' );
            spaceAddressOfChannel = new SpecificAddress( address.substring( hashIdx + 1 ) );

            // A sender who is not subscribed to the parent space gets true back, and nothing is
            // created, subscribed or dispatched.
            if( !mRoomAccessor.isSubscribed( spaceAddressOfChannel, event.getSenderAddress().withoutResource() ) )
              return true;

            String channelName = address.substring( 0, hashIdx );
            mRoomAccessor.addChannel( spaceAddressOfChannel, channelName, event.getTopic(), Collections.singletonList( event.getSenderAddress().withoutResource() ) );
            break;

          default:
            throw new UnsupportedOperationException();
        }

        // Invitees are subscribed exactly as given, while the creator is subscribed by bare
        // address.
        for(SpecificAddress invitee: event.getInvitees())
        {
          mRoomAccessor.addSubscription( roomAddress, invitee );
        }
        mRoomAccessor.addSubscription( roomAddress, event.getSenderAddress().withoutResource() );

        // A set of bare, session-less addresses, so a creator who is also listed as an invitee
        // receives the invite once. It is sized for the invitees plus the creator.
        final HashSet<ChatAddress> membersList = new HashSet<ChatAddress>( event.getInvitees().size() + 1 );
        membersList.add(event.getSenderAddress().withoutSession().withoutResource());
        for(SpecificAddress invitee: event.getInvitees())
        {
          membersList.add(invitee.withoutSession().withoutResource());
        }

        // A discovery result, sourced from the local server hostname and aimed at any server, is
        // dispatched in one batch with the invite to all members. The invite names the new room as
        // both its inviter and its room.
        String hostname = mProvisioning.getLocalServer().getServerHostname();
        EventDiscovery.Result result = new EventDiscovery.Result(roomAddress, event.getTopic());
        mEventManager.dispatchUnfilteredEvents(Arrays.<Event>asList(
            new EventDiscovery(
                EventId.randomUUID(),
                new SpecificAddress( hostname ),
                new Target(AnyServerAddress.sInstance),
                "result",
                Collections.emptyList(),
                Collections.singletonList(result),
                EventDiscovery.DiscoveryQuery.items
            ),
            new EventInviteToRoom(
                event.getRoomType(),
                roomAddress,
                new Target(membersList),
                roomAddress,
                event.getMessage()
            )
        ));

        // Creating a space chains a create-channel event for its "general#" channel with an empty
        // topic and the same invitees. That event passes the Channel case's subscription check
        // because the creator was subscribed to the space above.
        if (event.getRoomType() == RoomType.Space)
        {
          mEventManager.dispatchUnfilteredEvent(
              ZxCreateRoomEvent.makeCreateChannelEvent(
                  event.getSenderAddress(),
                  "",
                  new Target(target),
                  event.getInvitees(),
                  event.getMessage(),
                  new SpecificAddress( "general#" + roomAddress )
              )
          );
        }

        // A new channel is announced as Unsubscribed to the online space members, excluding the
        // invitees who already received the invite. Its topic follows only when the topic is not
        // empty.
        if (event.getRoomType() == RoomType.Channel)
        {
          // `removeAll` works on the collection the accessor returns, so that snapshot must be
          // modifiable.
          Collection<SpecificAddress> targetAddress = mRoomAccessor.snapshotOnlineOriginalAddresses( spaceAddressOfChannel, event.getSenderAddress().withoutResource() );
          targetAddress.removeAll( event.getInvitees() );

          final Target spaceMembersTarget = new Target( targetAddress );
          mEventManager.dispatchUnfilteredEvent( new EventStatusChanged( roomAddress, spaceMembersTarget, FixedStatus.Unsubscribed, TargetType.Channel ) );
          if(!event.getTopic().isEmpty())
          {
            mEventManager.dispatchUnfilteredEvent( new EventRoomTopic( roomAddress, spaceMembersTarget, event.getTopic() ) );
          }
        }

        return true;
      }
    };
  }

  /**
   * Answers a last-message query for a room with the sender's last sent message, the room's last
   * incoming message and an unread count. It always returns false, whether or not anything was
   * dispatched.
   */
  @Override
  public EventInterceptor interpret(final EventLastMessageInfo event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress target) throws ChatException
      {
        if (event.getBuddyAddress().hasValue())
        {
          SpecificAddress targetRoom = event.getBuddyAddress().getValue();

          if( mRoomAccessor.hasRoom( targetRoom ) )
          {
            // Defaults are used when the store has nothing: no message info, an unread count of 0,
            // and a read marker of timestamp 0 with an empty id.
            Optional<Pair<Long,String>> lastIncomingMessageInfo = Optional.sEmptyInstance;
            Optional<Pair<Long,String>> lastSentMessageInfo = Optional.sEmptyInstance;
            Optional<Integer> unreadCount = Optional.of( 0 );
            Pair<Long, String> messageReadInfo = Pair.of(0L, "");

            try
            {
              // Reads the sender's last-read marker for this room as a (timestamp, id) pair. Its
              // timestamp bounds the next query.
              messageReadInfo = mImMessageStatements.getLastMessageRead(
                  event.getSender().withoutResource().toString(),
                  targetRoom.withoutResource().toString()
              );
              // An empty sender string combined with the last-read timestamp selects the room's
              // messages after that marker. For example, three messages after a marker at
              // timestamp 1000 give an unread count of 3.
              List<ImMessage> incomingMessages = mImMessageStatements.query(
                  "",
                  targetRoom.withoutResource().toString(),
                  Optional.of(messageReadInfo.getLeft()),
                  Optional.sEmptyInstance,
                  Optional.sEmptyInstance
              );
              // With nothing unread, the count stays 0 and the room's messages are queried again
              // without the timestamp bound. This way the last incoming message can still be
              // reported.
              if (incomingMessages.isEmpty())
              {
                unreadCount = Optional.of(0);
                incomingMessages = mImMessageStatements.query(
                    "",
                    targetRoom.withoutResource().toString(),
                    Optional.sEmptyInstance,
                    Optional.sEmptyInstance,
                    Optional.sEmptyInstance
                );
              }
              else
              {
                unreadCount = Optional.of( incomingMessages.size() );
              }
              if (!incomingMessages.isEmpty())
              {
                // The first element of the result is taken as the last incoming message and
                // reported as its sent timestamp and id.
                lastIncomingMessageInfo = Optional.of(
                    Pair.of( incomingMessages.get( 0 ).getSentTimestamp(), incomingMessages.get( 0 ).getId() )
                );
                // When that message came from the requester, it is also their last sent message,
                // which saves a second query.
                if (incomingMessages.get(0).getSender().equals(event.getSender().withoutResource().toString()))
                {
                  lastSentMessageInfo = lastIncomingMessageInfo;
                } else {
                  // Otherwise, a query filtered by the requester's bare address with a limit of 1
                  // fetches their own last message in the room.
                  List<ImMessage> lastSentMessage = mImMessageStatements.query(
                      event.getSender().withoutResource().toString(),
                      targetRoom.withoutResource().toString(),
                      Optional.sEmptyInstance,
                      Optional.sEmptyInstance,
                      Optional.of(1)
                  );
                  if (!lastSentMessage.isEmpty()) {
                    lastSentMessageInfo = Optional.of(
                        Pair.of(lastSentMessage.get(0).getSentTimestamp(), lastSentMessage.get(0).getId())
                    );
                  }
                }
              }

              // The reply goes back to the requester. The first and last optional slots are left
              // empty, and the reply is dispatched only when `isRequired` says so.
              EventLastMessageInfo lastMessageInfo = new EventLastMessageInfo(targetRoom, new Target(event.getSender()), Optional.sEmptyInstance, lastSentMessageInfo, lastIncomingMessageInfo, unreadCount, Optional.sEmptyInstance);
              if (lastMessageInfo.isRequired()) {
                eventManager.dispatchUnfilteredEvent(lastMessageInfo);
              }
            }
            catch (SQLException e)
            {
              // An SQL failure is logged, and no reply is sent.
              ZELog.chat.err(ZEUtils.exceptionToString(e));
            }
          }
        }

        return false;
      }
    };
  }

  /**
   * Only room status events get a real interceptor. Any other status event gets the shared stub
   * interceptor.
   */
  @Override
  public EventInterceptor interpret(final EventStatusChanged eventStatusChanged)
  {
    if( eventStatusChanged.isRoomEvent() )
    {
      return new EventInterceptor()
      {
          @Override
          public boolean intercept(final EventManager eventManager, final SpecificAddress targetRoom) throws ChatException
          {
            // Membership is accepted either for the sender address as given or for the original
            // address it maps to inside this room.
            Optional<SpecificAddress> sender = mRoomAccessor.toOriginalAddress(targetRoom, eventStatusChanged.getSender());
            if( mRoomAccessor.isSubscribed( targetRoom, eventStatusChanged.getSender() ) ||
                ( sender.hasValue() && mRoomAccessor.isSubscribed( targetRoom, sender.getValue() ) ) )
          {
            // Must be computed before `updateMemberPresence` below, which records this resource's
            // presence. Read afterwards, a newly joining session would already count as online.
            final boolean sessionIsJoining  = !mRoomAccessor.isResourceAddressOnline( targetRoom, eventStatusChanged.getSender() );

            // `getValue` on this mapping is used by each dispatch below, so a subscribed sender is
            // expected to have an in-room address.
            final Optional<SpecificAddress> senderMemberAddress = mRoomAccessor.toRoomAddress( targetRoom, eventStatusChanged.getSender() );

            final RoomType roomType = mRoomAccessor.getRoomType( targetRoom );
            // For an UNSUBSCRIBED status on a space, the same status is first replayed through
            // this class as a channel event against each channel the sender is subscribed to. This
            // removes them from those channels too.
            if( eventStatusChanged.getStatus().getType() == Status.StatusType.UNSUBSCRIBED )
            {
                if (roomType == RoomType.Space) {
                  final List<SpecificAddress> subscribedChannels = mRoomAccessor.getSubscribedChannels(targetRoom, eventStatusChanged.getSender());
                  for (SpecificAddress subscribedChannel : subscribedChannels) {
                    EventStatusChanged channelEvent = new EventStatusChanged(eventStatusChanged.getSender(), new Target(), eventStatusChanged.getStatus(), TargetType.Channel);
                    interpret(channelEvent).intercept(eventManager, subscribedChannel);
                  }
                }

                // Any channel whose address starts with "general#" returns true here. The
                // Unsubscribed echo, the presence update and the broadcast are all skipped.
                if(roomType == RoomType.Channel && targetRoom.toString().startsWith("general#"))
                  return true;

              // The leaving user's bare address is told that their in-room address is now
              // Unsubscribed.
              final Target senderTarget = new Target(eventStatusChanged.getSender().withoutResource());
              mEventManager.dispatchUnfilteredEvent( new EventStatusChanged( senderMemberAddress.getValue(), senderTarget, FixedStatus.Unsubscribed, roomType.toEventType() ) );
            }

            // The status is narrowed by `onlyMeeting` to this room before it is stored. The
            // returned flag is combined with `sessionIsJoining` to decide whether the joining
            // steps run.
            final boolean added = mRoomAccessor.updateMemberPresence( targetRoom, eventStatusChanged.getSender(), eventStatusChanged.getStatus().onlyMeeting( targetRoom.withoutResource() ) );
            // A session that was not online and was just added receives its own in-room status. It
            // then receives the room topic, last-message info for groups, and every other
            // subscriber's current status.
            if( sessionIsJoining && added )
            {
              final Target senderTarget = new Target(eventStatusChanged.getSender());
              mEventManager.dispatchUnfilteredEvent( new EventStatusChanged( senderMemberAddress.getValue(), senderTarget, eventStatusChanged.getStatus().onlyMeeting( targetRoom.withoutResource() ), roomType.toEventType() ) );

              final String roomTopic = mRoomAccessor.getRoomTopic(targetRoom);
              if (!roomTopic.isEmpty())
              {
                if( roomType == RoomType.InstantMeeting )
                {
                  // The meeting link is built from the first owner's account domain and the local
                  // server. The room id is the local part of the address with '#' removed; for
                  // example, "abc#@host" gives "abc".
                  final String owner = mRoomAccessor.getRoomOwner( targetRoom ).iterator().next().toString();
                  final Account account = mProvisioning.assertAccountByName( owner );
                  eventManager.dispatchUnfilteredEvent(new EventRoomTopic(
                      targetRoom, senderTarget, roomTopic, owner,
                      ZxSoapCommandInstantMeetingCreate.encodeLink(
                          mProvisioning.getLocalServer(),
                          mProvisioning.getDomain( account ),
                          targetRoom.toString().split( "@" )[ 0 ].replaceAll( "#", "" )
                      )
                  ));
                }
                else
                {
                  eventManager.dispatchUnfilteredEvent(new EventRoomTopic(targetRoom, senderTarget, roomTopic));
                }
              }

              // For group rooms, a last-message-info request is dispatched so the joining session
              // also receives its read and unread details.
              if ( roomType == RoomType.Group )
                eventManager.dispatchUnfilteredEvent(new EventLastMessageInfo(eventStatusChanged.getSender(),targetRoom,Optional.of(targetRoom),Optional.sEmptyInstance));

              mRoomAccessor.visitAllSubscribersWithoutResource(
                  targetRoom,
                  new Visitor<RoomMember>() {
                    @Override
                    public void visit(RoomMember member)
                    {
                      // The sender's own in-room address is skipped; it was already sent above.
                      if( senderMemberAddress.getValue().equals( member.getRoomAddress() ) )
                        return;

                      eventManager.dispatchUnfilteredEvent( new EventStatusChanged( member.getRoomAddress(), senderTarget, member.getStatus().onlyMeeting( targetRoom.withoutResource() ), roomType.toEventType() ) );
                    }
                  }
              );
            }

            // Every other online member receives the new status, with invisible replaced by
            // Offline so the member does not show as present.
            Status status = eventStatusChanged.getStatus().onlyMeeting(targetRoom.withoutResource());
            //if the resource is invisible we send him as offline
            if( status.isInvisible() )
            {
              status = FixedStatus.Offline;
            }
            // The audience is the two-argument snapshot of the room's online addresses, taking the
            // room and the sender as bare addresses.
            mEventManager.dispatchUnfilteredEvent( new EventStatusChanged(
                senderMemberAddress.getValue(),
                new Target(mRoomAccessor.snapshotOnlineOriginalAddresses(targetRoom.withoutResource(), eventStatusChanged.getSender().withoutResource())),
                status,
                roomType.toEventType()
            ) );

            // When a session joins a space for the first time, it also learns about the channels
            // it has not subscribed to.
            if( added && sessionIsJoining && roomType == RoomType.Space)
            {
              sendUnsubscribedChannels( targetRoom, eventStatusChanged.getSender() );
            }
          }

          // True is returned even when the sender is not subscribed and nothing was dispatched.
          return true;
        }
      };
    }
    else
    {
      return StubEventInterceptor.sInstance;
    }
  }

  /**
   * Tells one address about each channel of a space that it is not subscribed to. Each channel is
   * sent as an Unsubscribed channel status, followed by its topic when the topic is not empty.
   */
  private void sendUnsubscribedChannels(SpecificAddress spaceAddress, SpecificAddress targetAddress)
  {
    final List<SpecificAddress> unsubscribedChannels = mRoomAccessor.getUnsubscribedChannels( spaceAddress, targetAddress );
    final Target target = new Target( targetAddress );

    for( SpecificAddress channelAddress: unsubscribedChannels )
    {
      mEventManager.dispatchUnfilteredEvent( new EventStatusChanged( channelAddress, target, FixedStatus.Unsubscribed, TargetType.Channel ) );

      final String topic = mRoomAccessor.getRoomTopic( channelAddress );
      if( !topic.isEmpty() )
      {
        mEventManager.dispatchUnfilteredEvent( new EventRoomTopic( channelAddress, target, topic ) );
      }
    }
  }

  /**
   * Routes a room message. If the target is the bare room, the sender is acknowledged and the
   * message goes to everyone online. If the target is a member's in-room address, the message is
   * delivered privately to that member's original address.
   */
  @Override
  public EventInterceptor interpret(final EventMessage eventMessage)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress targetRoomAddress) throws UnavailableResource
      {
        // Only senders that map to an in-room address can post; anyone else gets false.
        Optional<SpecificAddress> senderRoomAddress = mRoomAccessor.toRoomAddress(targetRoomAddress, eventMessage.getSender());

        if ( senderRoomAddress.hasValue() )
        {
          if( targetRoomAddress.resource().isEmpty() )
          {
            final RoomType roomType = mRoomAccessor.getRoomType(targetRoomAddress);
            // Space rooms carry no messages, so false is returned before any ack is sent.
            if (roomType == RoomType.Space)
              return false;

            // The ack goes to the sender's own address, sourced from their in-room address, before
            // the fan-out.
            eventManager.dispatchUnfilteredEvent( new EventMessageAck(
                                                          senderRoomAddress.getValue(),
                                                          eventMessage.getSender(),
                                                          eventMessage.getId(),
                                                          eventMessage.getTimestamp()
                                                      ) );

            // The fan-out keeps the original id and timestamp, is re-sourced to the sender's
            // in-room address, and targets the current online snapshot.
            eventManager.dispatchUnfilteredEvent( new EventMessage(
                                                          eventMessage.getId(),
                                                          senderRoomAddress.getValue(),
                                                          new Target(mRoomAccessor.snapshotOnlineOriginalAddresses(targetRoomAddress)),
                                                          eventMessage.getMessage(),
                                                          eventMessage.getTimestamp(),
                                                          roomType.toEventType()
                                                      ) );

            return true;
          } else {
            // A target with a resource names one member inside the room. Its original address is
            // looked up so the message can be delivered to that member as a one-to-one chat.
            final Optional<SpecificAddress> originalAddress = mRoomAccessor.toOriginalAddress(targetRoomAddress.withoutResource(), targetRoomAddress);
            if (originalAddress.hasValue()) {
              eventManager.dispatchUnfilteredEvents(Collections.singletonList(
                  (Event) new EventMessage(
                      eventMessage.getId(),
                      senderRoomAddress.getValue(),
                      new Target(originalAddress.getValue()),
                      eventMessage.getMessage(),
                      TargetType.Chat
                  )
              ));

              // If the member has no original address mapping, the code falls through to false.
              return true;
            }
          }
        }

        return false;
      }
    };
  }

  /**
   * Spreads a read or delivery ack from one member to the others. Only acks from members aimed at
   * the bare room are handled, and spaces are excluded.
   */
  @Override
  public EventInterceptor interpret(final EventMessageAck eventMessage)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress targetRoomAddress) throws UnavailableResource
      {
        Optional<SpecificAddress> senderRoomAddress = mRoomAccessor.toRoomAddress(targetRoomAddress, eventMessage.getSender());

        if ( senderRoomAddress.hasValue() == false || ! targetRoomAddress.resource().isEmpty() )
        {
          return false;
        }

        final RoomType roomType = mRoomAccessor.getRoomType(targetRoomAddress);
        if (roomType == RoomType.Space)
          return false;

        final List<Event> events = new ArrayList<>();
        // Each member visited for this sender gets an ack from the sender's in-room address,
        // carrying the acknowledged message's id and timestamp. The acks are collected first and
        // dispatched together in one batch.
        mRoomAccessor.visitRoomMembers(
            senderRoomAddress.getValue(),
            eventMessage.getSender(),
            new Visitor<RoomMember>() {
              @Override
              public void visit(RoomMember element) {
                events.add(
                    new EventMessageAck(
                        senderRoomAddress.getValue(),
                        element.getOriginalAddress(),
                        eventMessage.getMessageId(),
                        eventMessage.getMessageTimestamp()
                    )
                );
              }
            }
        );
        eventManager.dispatchUnfilteredEvents( events );

        return true;
      }
    };
  }

  /**
   * Changes a room's topic and announces it. It returns false for an unknown room and true for a
   * non-subscriber without changing anything.
   */
  @Override
  public EventInterceptor interpret(final EventRoomTopic event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, SpecificAddress targetRoomAddress) throws UnavailableResource, ChatDbException
      {
        if ( mRoomAccessor.hasRoom( targetRoomAddress ) == false )
        {
          return false;
        }

        if( !mRoomAccessor.isSubscribed( targetRoomAddress, event.getSender() ) )
        {
          return true;
        }

        // The stored topic is updated before it is announced. The instant meeting branch re-reads
        // the topic from the accessor, so it sees the new value.
        mRoomAccessor.updateRoomTopic( targetRoomAddress, event.getRoomTopic() );

        Target target;

        // A channel's topic goes to the online members of its parent space, which is the address
        // after its first '#'. Any other room announces to its own online members.
        if( mRoomAccessor.getRoomType( targetRoomAddress ) == RoomType.Channel )
        {
          int idx = targetRoomAddress.toString().indexOf( '#' );
          final SpecificAddress spaceAddress = new SpecificAddress( targetRoomAddress.toString().substring( idx + 1 ) );
          target = new Target( mRoomAccessor.snapshotOnlineOriginalAddresses( spaceAddress ) );
        }
        else
        {
          target = new Target( mRoomAccessor.snapshotOnlineOriginalAddresses( targetRoomAddress ) );
        }

        // Instant meeting topics are re-sent with the first owner and an encoded meeting link,
        // built the same way as when a session joins.
        if( mRoomAccessor.getRoomType( targetRoomAddress ) == RoomType.InstantMeeting )
        {
          final String owner = mRoomAccessor.getRoomOwner( targetRoomAddress ).iterator().next().toString();
          final Account account = mProvisioning.assertAccountByName( owner );
          eventManager.dispatchUnfilteredEvent(new EventRoomTopic(
              targetRoomAddress,
              target,
              mRoomAccessor.getRoomTopic(targetRoomAddress),
              owner,
              ZxSoapCommandInstantMeetingCreate.encodeLink(
                  mProvisioning.getLocalServer(),
                  mProvisioning.getDomain( account ),
                  targetRoomAddress.toString().split( "@" )[ 0 ].replaceAll( "#", "" )
              )
          ));
        }
        else
        {
          eventManager.dispatchUnfilteredEvent( new EventRoomTopic(targetRoomAddress.withoutResource(), target, event.getRoomTopic()) );
        }

        return true;
      }
    };
  }

  /**
   * Each of the five Jingle signalling events is forwarded unchanged through
   * `interpretJingleEvent`.
   */
  @Override
  public EventInterceptor interpret(final EventJingleSessionAccept event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(final EventManager eventManager, SpecificAddress target)
      {
        return interpretJingleEvent( event, eventManager, target );
      }
    };
  }

  /**
   * Session initiation follows the same forwarding as every other Jingle event.
   */
  @Override
  public EventInterceptor interpret(final EventJingleSessionInitiate event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(final EventManager eventManager, SpecificAddress target)
      {
        return interpretJingleEvent( event, eventManager, target );
      }
    };
  }

  /**
   * Negotiation messages are relayed through the shared Jingle path.
   */
  @Override
  public EventInterceptor interpret(final EventJingleSessionNegotiation event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(final EventManager eventManager, SpecificAddress target)
      {
        return interpretJingleEvent( event, eventManager, target );
      }
    };
  }

  /**
   * Termination is relayed like the other Jingle events; no room state is touched.
   */
  @Override
  public EventInterceptor interpret(final EventJingleSessionTerminate event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(final EventManager eventManager, SpecificAddress target)
      {
        return interpretJingleEvent( event, eventManager, target );
      }
    };
  }

  /**
   * Transport info is relayed through the shared Jingle path.
   */
  @Override
  public EventInterceptor interpret(final EventJingleTransportInfo event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(final EventManager eventManager, SpecificAddress target)
      {
        return interpretJingleEvent( event, eventManager, target );
      }
    };
  }

  /**
   * Destroys a room on request from one of its owners. It queues the history email for instant
   * meetings, tells subscribers they are unsubscribed, removes the room and then dispatches a
   * destroyed notification.
   */
  @Override
  public EventInterceptor interpret(final ZxDestroyRoomEvent event)
  {
    return new EventInterceptor()
    {
      @Override
      public boolean intercept(EventManager eventManager, final SpecificAddress target)
      {
        if( mRoomAccessor.hasRoom( target ) == false )
        {
          return false;
        }

        boolean hasPermission = false;
        // Owners and sender are compared as bare address strings, so a request from any resource
        // of an owner is accepted.
        for( SpecificAddress owner: mRoomAccessor.getRoomOwner( target ) )
        {
          if( owner.withoutResource().toString().equals( event.getSender().withoutResource().toString() ) )
          {
            hasPermission = true;
            break;
          }
        }
        if( !hasPermission )
        {
          return false;
        }

        try {
          final RoomType roomType = mRoomAccessor.getRoomType(target);

          if( roomType == RoomType.InstantMeeting )
          {
            // The history email is started before the room is destroyed. `sendHistoryEmail` reads
            // the topic, owner and subscribers right away, while they still exist.
            sendHistoryEmail( target );
          }

          mRoomAccessor.visitAllSubscribersWithoutResource(
              target,
              new Visitor<RoomMember>() {
                            @Override
                            public void visit(RoomMember element)
                            {
                              // One Unsubscribed status is dispatched per subscriber. Each status
                              // uses that subscriber's original address as its source and targets
                              // the room itself, with an event type taken from the room type.
                              mEventManager.dispatchUnfilteredEvent(new EventStatusChanged(element.getOriginalAddress(), new Target(target), FixedStatus.Unsubscribed, roomType.toEventType() ));
                            }
                          }
          );
          // Room state is removed only after every subscriber has been notified, because the visit
          // above needs the subscriber list.
          mRoomAccessor.destroy( target );

          mEventManager.dispatchUnfilteredEvent(ZxDestroyRoomEvent.buildRoomDestroyedNotificationEvent(event.getSender(), target));

          return true;
        } catch (UnavailableResource | ChatDbException e) {
          ZELog.chat.err(ZEUtils.exceptionToString(e));
        }

        return false;
      }
    };
  }

  /**
   * Forwards a Jingle event to a single member of a room. The sender is re-sourced to its in-room
   * address and the target member is mapped back to its original address.
   */
  private boolean interpretJingleEvent(final EventJingle jingleEvent, final EventManager eventManager, final SpecificAddress target)
  {
    try {
      if ( mRoomAccessor.hasRoom( target ) == false )
      {
        return false;
      }

      // The sender is looked up in the bare room by its resource address.
      final Optional<SpecificAddress> senderAddress = mRoomAccessor.toRoomAddress( target.withoutResource(), new SpecificAddress( jingleEvent.getSender().resourceAddress() ) );

      if ( senderAddress.hasValue() == false )
      {
        return false;
      }

      Optional<SpecificAddress> targetAddress;

      // Instant meetings keep the resource when mapping back, so the signal reaches the exact
      // session. Other rooms use the plain original address.
      if( mRoomAccessor.getRoomType( target ) == RoomType.InstantMeeting )
      {
        targetAddress = mRoomAccessor.toOriginalAddressIncludeResource( target.withoutResource(), target );
      }
      else
      {
        targetAddress = mRoomAccessor.toOriginalAddress( target.withoutResource(), target );
      }

      // If the target member has no mapping, nothing is dispatched, but true is still returned.
      if ( targetAddress.hasValue() )
      {
        eventManager.dispatchUnfilteredEvent( jingleEvent.createCopy( senderAddress.getValue(), new Target( targetAddress.getValue() ) ) );
      }

      return true;
    }
    catch( UnavailableResource e )
    {
      // An unavailable accessor is logged at critical level, and false is returned.
      ZELog.chat.crit( ZEUtils.exceptionToString( e ) );
    }
    return false;
  }

  /**
   * Reads a classpath resource as a string. The stream is closed in the finally block whether or
   * not reading succeeds.
   */
  private String loadFromTemplate(String path) throws IOException {
    final InputStream is = getClass().getResourceAsStream(path);
    try {
      return ZEUtils.toString(is);
    } finally {
      ZEUtils.closeQuietly(is);
    }
  }

  /**
   * Emails the room's full message history to its first owner, with the other subscribers in blind
   * copy. The topic, owner and subscribers are captured on the calling thread; the query,
   * templating and send run later as a queued activity.
   */
  private void sendHistoryEmail(final SpecificAddress roomAddress) {
    final String roomTopic = mRoomAccessor.getRoomTopic(roomAddress);
    // The first owner is used, so the room must have at least one owner or `get(0)` throws.
    final SpecificAddress roomOwner = mRoomAccessor.getRoomOwner(roomAddress).get(0);

    final List<SpecificAddress> subscribers = new ArrayList<>();
    mRoomAccessor.visitAllSubscribersWithoutResource(
        roomAddress,
        new Visitor<RoomMember>() {
          @Override
          public void visit(RoomMember element) {
            subscribers.add(element.getOriginalAddress());
          }
        }
    );

    mActivityManager.addActivity(new Runnable() {
      @Override
      public void run() {
        try {
          // An empty sender and no bounds or limit load every stored message of the room. An empty
          // history sends no email.
          List<ImMessage> query = mImMessageStatements.query("", roomAddress.withoutResource().toString(), Optional.<Long>empty(), Optional.<Long>empty(), Optional.<Integer>empty());
          if (!query.isEmpty()) {
            Account owner = mProvisioning.assertAccountByName(roomOwner.withoutResource().toString());
            // Subject and footer strings come from a bundle in the owner's locale, loaded through
            // UTF8Control.
            ResourceBundle messages = ResourceBundle.getBundle("localization/team.com_jalretia_module_chat_v3", mProvisioning.getLocale(owner), new UTF8Control());

            // The plain-text body starts with the localized subject and the raw topic. The HTML
            // body escapes the topic, sender and text because they are user-supplied.
            StringBuilder text = new StringBuilder(messages.getString("email_subject") + " " + roomTopic);
            String textHtml = loadFromTemplate("/html/chat/message_history.html");
            String row = loadFromTemplate("/html/chat/message_row.html");

            textHtml = textHtml.replace("${topic}", StringEscapeUtils.escapeHtml4(roomTopic));

            Account ownerAccount = mProvisioning.getAccountByName(roomOwner.withoutResource().toString());
            text.append("\n\n-----------------------------------------\n");
            StringBuilder messageList = new StringBuilder();
            for (ImMessage e : query) {
              // Each message fills one row template with its sent time as HH:mm:ss, its escaped
              // sender and its escaped text. The same line is also added to the plain-text body.
              messageList.append(row.replace("${time}", DateTimeFormat.forPattern("HH:mm:ss").print(e.getSentTimestamp()))
                  .replace("${sender}", StringEscapeUtils.escapeHtml4(e.getSender()))
                  .replace("${message}", StringEscapeUtils.escapeHtml4(e.getText())));

              text.append(String.format("%s  %s:\t%s\n", DateTimeFormat.forPattern("HH:mm:ss").print(e.getSentTimestamp()), e.getSender(), e.getText()));
            }
            textHtml = textHtml.replace("${messages}", messageList.toString())
                .replace("${footer}", messages.getString("email_generated"));

            text.append("\n\n-----------------------------------------\n").append(messages.getString("email_generated"));

            // Every subscriber except the owner, as a bare address, goes into blind copy. The
            // owner is the only visible recipient.
            List<String> bcc = new ArrayList<>();
            for (SpecificAddress email : subscribers) {
              String withoutResource = email.withoutResource().toString();
              if (!withoutResource.equals(roomOwner.withoutResource().toString())) {
                bcc.add(email.withoutResource().toString());
              }
            }
            // The mail is sent from the owner account's default address and display name. The
            // carbon-copy list is empty, and the custom header map is empty.
            EmailMessage message = mEmailMessageFactory.create(
                    ZEUtils.getDefaultAddress(ownerAccount), ZEUtils.getDefaultDisplayName(ownerAccount),
                    new String[]{roomOwner.withoutResource().toString()},
                    new String[]{},
                    bcc.toArray(new String[0]),
                    text.toString(), textHtml, messages.getString("email_subject") + " " + roomTopic,
                    new HashMap<String, String>()
            );
            mEmailTransport.sendMessage(ownerAccount, message);
          }
        } catch (Exception e) {
          ZELog.chat.err(ZEUtils.exceptionToString(e));
        }
      }
    });
  }

}

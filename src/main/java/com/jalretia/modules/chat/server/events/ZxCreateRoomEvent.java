/*
 * Describes a request to create a chat room of a given RoomType. It carries the sender, topic,
 * invitees, an opening message, an optional room address and a designated target. Four static
 * factories each fix the room type and decide how the room address and designated target are
 * filled, then call the public constructor with a fresh random EventId. Interpreters reach it
 * through interpret, which prefers a ZxEventInterpreter overload, and equals and hashCode are
 * built from the same fields so they stay consistent.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

import java.util.Collection;

public class ZxCreateRoomEvent
   extends Event
{
   /**
    * Kept alongside the sender passed to Event so getSenderAddress can return it typed as
    * SpecificAddress.
    */
   private final SpecificAddress      mSenderAddress;
   /**
    * Empty for group rooms; the space, channel and instant meeting factories wrap the caller's
    * address instead.
    */
   private final Optional<SpecificAddress> mRoomAddress;
   private final String               mTopic;
   private final Collection<SpecificAddress> mInvitees;
   private final String               mMessage;
   private final RoomType             mRoomType;
   /**
    * Equal to the routing target for every factory except the instant meeting one, which takes it
    * as a separate parameter.
    */
   private final Target               mDesignatedTarget;

   /**
    * Group rooms get no room address: Optional.sEmptyInstance is passed, and the routing target
    * also serves as the designated target.
    */
   public static ZxCreateRoomEvent makeCreateGroupEvent(
      SpecificAddress senderAddress,
      String topic,
      Target target,
      Collection<SpecificAddress> invitees,
      String message )
   {
      return new ZxCreateRoomEvent(
         EventId.randomUUID(),
         senderAddress,
         topic,
         target,
         Optional.sEmptyInstance,
         invitees,
         message,
         RoomType.Group,
         target
      );
   }

   /**
    * Same shape as the group factory, except that the room address is wrapped and the type is
    * Space.
    */
   public static ZxCreateRoomEvent makeCreateSpaceEvent(
      SpecificAddress senderAddress,
      String topic,
      Target target,
      Collection<SpecificAddress> invitees,
      String message,
      SpecificAddress roomAddress )
   {
      return new ZxCreateRoomEvent(
         EventId.randomUUID(),
         senderAddress,
         topic,
         target,
         new Optional<SpecificAddress>( roomAddress ),
         invitees,
         message,
         RoomType.Space,
         target
      );
   }

  /**
   * Identical to the space factory apart from RoomType.Channel.
   */
  public static ZxCreateRoomEvent makeCreateChannelEvent(
      SpecificAddress senderAddress,
      String topic,
      Target target,
      Collection<SpecificAddress> invitees,
      String message,
      SpecificAddress roomAddress )
   {
      return new ZxCreateRoomEvent(
         EventId.randomUUID(),
         senderAddress,
         topic,
         target,
         new Optional<SpecificAddress>( roomAddress ),
         invitees,
         message,
         RoomType.Channel,
         target
      );
   }

   /**
    * The only factory where the designated target can differ from target, the target the event is
    * routed to.
    */
   public static ZxCreateRoomEvent makeCreateInstantMeetingEvent(
      SpecificAddress senderAddress,
      String topic,
      Target target,
      Collection<SpecificAddress> invitees,
      String message,
      SpecificAddress roomAddress,
      Target designatedTarget)
   {
      return new ZxCreateRoomEvent(
         EventId.randomUUID(),
         senderAddress,
         topic,
         target,
         new Optional<SpecificAddress>( roomAddress ),
         invitees,
         message,
         RoomType.InstantMeeting,
         designatedTarget
      );
   }

   /**
    * Every argument is stored by reference. If a caller later changes the invitee collection, the
    * change also shows up in getInvitees, equals and hashCode.
    */
   public ZxCreateRoomEvent(
      EventId                   eventId,
      SpecificAddress           senderAddress,
      String                    topic,
      Target                    target,
      Optional<SpecificAddress> roomAddress,
      Collection<SpecificAddress> invitees,
      String message,
      RoomType roomType, Target designatedTarget)
   {
      super( eventId, senderAddress, target );
      mSenderAddress = senderAddress;
      mRoomAddress = roomAddress;
      mTopic = topic;
      mInvitees = invitees;
      mMessage = message;
      mRoomType = roomType;
      mDesignatedTarget = designatedTarget;
   }

   /**
    * Double dispatch. An interpreter that is a ZxEventInterpreter gets, through the cast, its
    * overload for this exact type. Any other EventInterpreter receives the call on whichever of
    * its own overloads Java's static overload resolution picks for this type.
    */
   @Override
   public <T> T interpret(
      EventInterpreter<T> interpreter
   ) throws ChatException
   {
      if( interpreter instanceof ZxEventInterpreter )
      {
         return ((ZxEventInterpreter<T>)interpreter).interpret( this );
      }
      else
      {
         return interpreter.interpret( this );
      }
   }

   public Target getDesignatedTarget()
   {
      return mDesignatedTarget;
   }

   public SpecificAddress getSenderAddress()
   {
      return mSenderAddress;
   }

   public String getTopic()
   {
      return mTopic;
   }

   public RoomType getRoomType()
   {
      return mRoomType;
   }

   public Optional<SpecificAddress> getRoomAddress()
   {
      return mRoomAddress;
   }

   public Collection<SpecificAddress> getInvitees()
   {
      return mInvitees;
   }

   public String getMessage() {
    return mMessage;
  }

  /**
   * Using getClass rather than instanceof means a subclass instance never compares equal to this
   * class. After Event's own check, six fields are compared in turn.
   */
  @Override
   public boolean equals(Object o)
   {
      if( this == o ) return true;
      if( o == null || getClass() != o.getClass() ) return false;
      if( !super.equals( o ) ) return false;

      ZxCreateRoomEvent that = (ZxCreateRoomEvent) o;

      // Each comparison calls a method on this event's field, so sender, room address, topic,
      // invitees and message must be non-null or equals throws NullPointerException. mRoomType is
      // an enum and is compared by identity.
      if( !mSenderAddress.equals( that.mSenderAddress ) ) return false;
      if( !mRoomAddress.equals( that.mRoomAddress ) ) return false;
      if( !mTopic.equals( that.mTopic ) ) return false;
      if( !mInvitees.equals( that.mInvitees ) ) return false;
      if( !mMessage.equals( that.mMessage ) ) return false;
      return mRoomType == that.mRoomType;
   }

   /**
    * Folds the same six fields that equals compares into Event's hash with the usual
    * multiply-by-31 step, so equal events hash alike. A null field throws here just as it does in
    * equals.
    */
   @Override
   public int hashCode()
   {
      int result = super.hashCode();
      result = 31 * result + mSenderAddress.hashCode();
      result = 31 * result + mRoomAddress.hashCode();
      result = 31 * result + mTopic.hashCode();
      result = 31 * result + mInvitees.hashCode();
      result = 31 * result + mMessage.hashCode();
      result = 31 * result + mRoomType.hashCode();
      return result;
   }
}

/*
 * Returns a Boolean answer from the event queue filter for each event type, acting both as an
 * EventQueueFilterEvent and as a ZxEventInterpreter so the Zx event types also get an answer.
 * EventBootCompleted and EventInviteToRoom are answered true directly. Every other overload passes
 * the event to an injected EventQueueFilterEventImpl and returns its answer unchanged. Guice
 * builds the class through the @Inject constructor, which sets the single delegate field before
 * any interpret call can run.
 */
package com.jalretia.modules.chat.server.events;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Implementing ZxEventInterpreter makes the events' instanceof check succeed, so
 * ZxCreateRoomEvent, ZxDestroyRoomEvent and the other Zx types land on their own overloads below.
 */
public class ZxEventQueueFilterEvent implements EventQueueFilterEvent, ZxEventInterpreter<Boolean>
{
   /**
    * Answered locally without asking the delegate, so how the delegate handles boot completion has
    * no effect here.
    */
   @Override
   public Boolean interpret(EventBootCompleted eventBootCompleted) throws ChatException
   {
      return true;
   }

   /**
    * Also answered locally. This overload declares no ChatException, so it can never throw one.
    */
   @Override
   public Boolean interpret(EventInviteToRoom event)
   {
      return true;
   }

   /**
    * Catch-all for a plain Event; the delegate's overload for Event supplies the answer.
    */
   @Override
   public Boolean interpret(Event event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * From here down, each overload forwards its argument with the same static type. Java therefore
    * picks the delegate's overload for that type, or a broader one if the delegate has none, and
    * the Boolean comes back unchanged.
    */
   @Override
   public Boolean interpret(EventStatusProbe eventStatusProbe)
   {
      return mEventQueueFilterEvent.interpret( eventStatusProbe );
   }

   @Override
   public Boolean interpret(EventStatuses eventStatuses)
   {
      return mEventQueueFilterEvent.interpret( eventStatuses );
   }

   @Override
   public Boolean interpret(EventStatusChanged eventStatusChanged)
   {
      return mEventQueueFilterEvent.interpret( eventStatusChanged );
   }

   @Override
   public Boolean interpret(EventSoapSessionRegistered eventSoapSessionRegistered)
   {
      return mEventQueueFilterEvent.interpret( eventSoapSessionRegistered );
   }

   @Override
   public Boolean interpret(EventNewClientVersion eventNewClientVersion)
   {
      return mEventQueueFilterEvent.interpret( eventNewClientVersion );
   }

   @Override
   public Boolean interpret(EventMessageSizeExceeded eventMessageSizeExceeded)
   {
      return mEventQueueFilterEvent.interpret( eventMessageSizeExceeded );
   }

   @Override
   public Boolean interpret(EventMessageBack eventMessageBack)
   {
      return mEventQueueFilterEvent.interpret( eventMessageBack );
   }

   @Override
   public Boolean interpret(EventMessageAck eventMessageAck)
   {
      return mEventQueueFilterEvent.interpret( eventMessageAck );
   }

   @Override
   public Boolean interpret(EventMessage eventMessage)
   {
      return mEventQueueFilterEvent.interpret( eventMessage );
   }

   @Override
   public Boolean interpret(EventIsWriting eventIsWriting)
   {
      return mEventQueueFilterEvent.interpret( eventIsWriting );
   }

   @Override
   public Boolean interpret(EventGetRelationships eventGetRelationships)
   {
      return mEventQueueFilterEvent.interpret( eventGetRelationships );
   }

   @Override
   public Boolean interpret(EventGetPrivacy eventGetPrivacy)
   {
      return mEventQueueFilterEvent.interpret( eventGetPrivacy );
   }

   @Override
   public Boolean interpret(EventFriendRenamed eventFriendRenamed)
   {
      return mEventQueueFilterEvent.interpret( eventFriendRenamed );
   }

   @Override
   public Boolean interpret(EventFriendBackRemove eventFriendBackRemove)
   {
      return mEventQueueFilterEvent.interpret( eventFriendBackRemove );
   }

   @Override
   public Boolean interpret(EventFriendBackAdded eventFriendBackAdded)
   {
      return mEventQueueFilterEvent.interpret( eventFriendBackAdded );
   }

   @Override
   public Boolean interpret(EventFriendBackAccepted eventFriendBackAccepted)
   {
      return mEventQueueFilterEvent.interpret( eventFriendBackAccepted );
   }

   @Override
   public Boolean interpret(EventFriendAddedForClient eventFriendAddedForClient)
   {
      return mEventQueueFilterEvent.interpret( eventFriendAddedForClient );
   }

   @Override
   public Boolean interpret(EventFriendAdded eventFriendAdded)
   {
      return mEventQueueFilterEvent.interpret( eventFriendAdded );
   }

   @Override
   public Boolean interpret(EventFriendAccepted eventFriendAccepted)
   {
      return mEventQueueFilterEvent.interpret( eventFriendAccepted );
   }

   @Override
   public Boolean interpret(EventBindResult eventBindResult)
   {
      return mEventQueueFilterEvent.interpret( eventBindResult );
   }

   @Override
   public Boolean interpret(FriendNotFoundEvent friendNotFoundEvent)
   {
      return mEventQueueFilterEvent.interpret( friendNotFoundEvent );
   }

   @Override
   public Boolean interpret(FeatureNotImplementedEvent featureNotImplementedEvent)
   {
      return mEventQueueFilterEvent.interpret( featureNotImplementedEvent );
   }

   @Override
   public Boolean interpret(EventStreamStarted eventXmppSessionRegistered)
   {
      return mEventQueueFilterEvent.interpret( eventXmppSessionRegistered );
   }

   @Override
   public Boolean interpret(EventIQAuthResult eventIqAuthResult)
   {
      return mEventQueueFilterEvent.interpret( eventIqAuthResult );
   }

   @Override
   public Boolean interpret(EventXmppSASLAuthentication eventXmppSASLAuthentication)
   {
      return mEventQueueFilterEvent.interpret( eventXmppSASLAuthentication );
   }

   @Override
   public Boolean interpret(EventXmppSessionFeatures eventXmppSessionFeatures)
   {
      return mEventQueueFilterEvent.interpret( eventXmppSessionFeatures );
   }

   @Override
   public Boolean interpret(EventXmppRedirect eventXmppRedirect)
   {
      return mEventQueueFilterEvent.interpret( eventXmppRedirect );
   }

   @Override
   public Boolean interpret(EventXmppSessionEstablished eventXmppSessionEstablished)
   {
      return mEventQueueFilterEvent.interpret( eventXmppSessionEstablished );
   }

   @Override
   public Boolean interpret(EventXmppPing eventXmppPing)
   {
      return mEventQueueFilterEvent.interpret( eventXmppPing );
   }

   /**
    * EventDiscovery is declared in both interfaces, but it is handled by this single method.
    */
   @Override
   public Boolean interpret(EventDiscovery event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * This overload and the next two declare ChatException, so a delegate overload that throws it
    * compiles here and passes the exception on to the caller.
    */
   @Override
   public Boolean interpret(EventIQQuery event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventMessageHistory event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventMessageHistoryLast event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * Takes the concrete EventQueueFilterEventImpl rather than an interface, so Guice injects that
    * class. This assignment is the only write to the final field.
    */
   @Inject
   public ZxEventQueueFilterEvent(
      EventQueueFilterEventImpl eventQueueFilterEvent
   )
   {
      mEventQueueFilterEvent = eventQueueFilterEvent;
   }

   @Override
   public Boolean interpret(EventSharedFile event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventLastMessageInfo event)
           throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventJingleSessionInitiate event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventJingleSessionTerminate event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventJingleSessionNegotiation event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventJingleSessionAccept event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventJingleTransportInfo event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * The Zx-specific types from here on still go to the delegate. For the class to compile,
    * EventQueueFilterEventImpl must offer an overload that accepts each one, either for the exact
    * type or for a broader parameter type.
    */
   @Override
   public Boolean interpret(DelayedEventMessage event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(ZxEventSoapSessionRegistered event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventRoomTopic event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(ZxEventIqError event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(ZxEventIqResult event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(ZxEventRosterDelimiter event)
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * Reached from ZxCreateRoomEvent.interpret after its cast; the delegate supplies the answer.
    */
   @Override
   public Boolean interpret(ZxCreateRoomEvent event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(EventUserCapabilities event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   @Override
   public Boolean interpret(ZxDestroyRoomEvent event) throws ChatException
   {
      return mEventQueueFilterEvent.interpret( event );
   }

   /**
    * Declared after the methods, but because it is final and assigned in the constructor, it is
    * set before any method can use it.
    */
   private final EventQueueFilterEventImpl mEventQueueFilterEvent;
}

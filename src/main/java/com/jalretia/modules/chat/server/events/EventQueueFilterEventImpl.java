/*
 * Each overload returns a fixed Boolean without reading the event, so the answer depends only on
 * the event's class. The class holds no state, so one instance gives the same answers wherever it
 * is used. True means the event stays queued for a client not yet reading, and false means it is
 * dropped.
 */
package com.jalretia.modules.chat.server.events;

/**
 * Messages, acknowledgements, buddy changes, presence and answers wait for the client; protocol
 * and session events, which are only meaningful at once, do not.
 */
public class EventQueueFilterEventImpl implements EventQueueFilterEvent
{
  @Override
  public Boolean interpret(Event event)
  {
    // The fallback for an argument whose static type is Event, which is not queued.
    return false;
  }

  @Override
  public Boolean interpret(EventBootCompleted eventBootCompleted)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventStatusProbe eventStatusProbe)
  {
    // A status probe is not queued, while the statuses and status changes below are.
    return false;
  }

  @Override
  public Boolean interpret(EventStatuses eventStatuses)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventStatusChanged eventStatusChanged)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventSoapSessionRegistered eventSoapSessionRegistered)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventNewClientVersion eventNewClientVersion)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventMessageSizeExceeded eventMessageSizeExceeded)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventMessageBack eventMessageBack)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventMessageAck eventMessageAck)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventMessage eventMessage)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventIsWriting eventIsWriting)
  {
    // Typing notices are dropped for a late client instead of waiting in the queue.
    return false;
  }

  @Override
  public Boolean interpret(EventGetRelationships eventGetRelationships)
  {
    // Requests from the client are not queued.
    return false;
  }

  @Override
  public Boolean interpret(EventGetPrivacy eventGetPrivacy)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventFriendRenamed eventFriendRenamed)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendBackRemove eventFriendBackRemove)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendBackAdded eventFriendBackAdded)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendBackAccepted eventFriendBackAccepted)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendAddedForClient eventFriendAddedForClient)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendAdded eventFriendAdded)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventFriendAccepted eventFriendAccepted)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventBindResult eventBindResult)
  {
    // From here through EventXmppPing, every stream and session event returns false.
    return false;
  }

  @Override
  public Boolean interpret(FriendNotFoundEvent friendNotFoundEvent)
  {
    return false;
  }

  @Override
  public Boolean interpret(FeatureNotImplementedEvent featureNotImplementedEvent)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventStreamStarted eventStreamStarted)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventIQAuthResult eventIQAuthResult)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppSASLAuthentication eventXmppSASLAuthentication)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppSessionFeatures eventXmppSessionFeatures)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppRedirect eventXmppRedirect)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppSessionEstablished eventXmppSessionEstablished)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventXmppPing eventXmppPing)
  {
    return false;
  }

  @Override
  public Boolean interpret(EventDiscovery eventDiscovery)
  {
    // Unlike the protocol events around it, EventDiscovery is queued.
    return true;
  }

  @Override
  public Boolean interpret(EventIQQuery eventIQQuery)
  {
    // Queries answered by the server itself are not queued.
    return false;
  }

  @Override
  public Boolean interpret(EventMessageHistory eventMessageHistory)
  {
    // History replays and their closing event both return true, so the end marker is kept
    // alongside the events it closes.
    return true;
  }

  @Override
  public Boolean interpret(EventMessageHistoryLast eventMessageHistoryLast)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventSharedFile eventSharedFile)
  {
    return true;
  }

  @Override
  public Boolean interpret(EventLastMessageInfo eventLastMessageInfo)
  {
    // The last overload. Each method EventInterpreter declares needs one here, since this concrete
    // class must implement them all.
    return true;
  }
}

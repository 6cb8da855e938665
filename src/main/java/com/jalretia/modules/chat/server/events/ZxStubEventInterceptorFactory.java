/*
 * Factory that answers every event type with the one shared StubEventInterceptor, whose intercept
 * returns false, so no event is consumed and each one goes on to its destinations. Subclasses
 * override the overloads for the events they want to take and return their own interceptor there.
 * The overload that runs is fixed by the event's interpret(this) call, so an override for a type
 * only fires for events that pass that type.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.interceptors.EventInterceptor;
import com.jalretia.modules.chat.server.interceptors.StubEventInterceptor;
import com.jalretia.modules.chat.server.xmpp.ZxEventInterceptorFactory;

/**
 * Lets every event through; subclasses intercept the events they handle.
 */
public class ZxStubEventInterceptorFactory implements ZxEventInterceptorFactory
{
  /**
   * Catch-all for a call made with a plain Event reference. An event whose interpret passes its
   * own type reaches the specific overload instead, so overriding only this method misses it.
   */
  @Override
  public EventInterceptor interpret(Event event) throws ChatException
  {
    // The singleton keeps no state, so one instance serves every event and every target.
    return StubEventInterceptor.sInstance;
  }

  /**
   * Returning the stub for boot completion means that event is never consumed at this stage.
   */
  @Override
  public EventInterceptor interpret(EventBootCompleted eventBootCompleted) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Probes pass through untouched; a subclass that answers presence queries itself would return
   * its own interceptor here.
   */
  @Override
  public EventInterceptor interpret(EventStatusProbe eventStatusProbe) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventStatuses eventStatuses) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Buddy and room presence changes share this overload; an override can tell them apart with
   * isRoomEvent, which is true for any TargetType except Chat.
   */
  @Override
  public EventInterceptor interpret(EventStatusChanged eventStatusChanged) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * This is the plain SOAP registration; ZxEventSoapSessionRegistered has its own overload further
   * down, so each must be overridden separately.
   */
  @Override
  public EventInterceptor interpret(EventSoapSessionRegistered eventSoapSessionRegistered) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Client-version notices and size-exceeded warnings pass on as well.
   */
  @Override
  public EventInterceptor interpret(EventNewClientVersion eventNewClientVersion) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventMessageSizeExceeded eventMessageSizeExceeded) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventMessageBack eventMessageBack) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventMessageAck eventMessageAck) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * An interceptor overriding this could consume messages sent to a room; the stub lets them go on
   * to their targets.
   */
  @Override
  public EventInterceptor interpret(EventMessage eventMessage) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventIsWriting eventIsWriting) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Relationship and privacy queries, and the friend events below, pass through in the same way.
   */
  @Override
  public EventInterceptor interpret(EventGetRelationships eventGetRelationships) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventGetPrivacy eventGetPrivacy) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendRenamed eventFriendRenamed) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendBackRemove eventFriendBackRemove) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendBackAdded eventFriendBackAdded) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendBackAccepted eventFriendBackAccepted) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendAddedForClient eventFriendAddedForClient) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendAdded eventFriendAdded) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventFriendAccepted eventFriendAccepted) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventBindResult eventBindResult) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Error events such as this one and FeatureNotImplementedEvent pass through like any other
   * event.
   */
  @Override
  public EventInterceptor interpret(FriendNotFoundEvent friendNotFoundEvent) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(FeatureNotImplementedEvent featureNotImplementedEvent) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * The XMPP connection-setup events, from stream start through authentication, session
   * establishment and pings, all get the stub, so none is held back here.
   */
  @Override
  public EventInterceptor interpret(EventStreamStarted eventStreamStarted) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventIQAuthResult eventIQAuthResult) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventXmppSASLAuthentication eventXmppSASLAuthentication) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventXmppSessionFeatures eventXmppSessionFeatures) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventXmppRedirect eventXmppRedirect) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventXmppSessionEstablished eventXmppSessionEstablished) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventXmppPing eventXmppPing) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Discovery and IQ queries are likewise left for their destinations to handle.
   */
  @Override
  public EventInterceptor interpret(EventDiscovery eventDiscovery) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventIQQuery eventIQQuery) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * History requests, both the full one and the last one, are not intercepted by default.
   */
  @Override
  public EventInterceptor interpret(EventMessageHistory eventMessageHistory) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventMessageHistoryLast eventMessageHistoryLast) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventSharedFile eventSharedFile) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * EventLastMessageInfo requests, which LastMessageInfoOperationFactory builds one per related
   * room, each pass through unless a subclass returns its own interceptor.
   */
  @Override
  public EventInterceptor interpret(EventLastMessageInfo eventLastMessageInfo) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * The overloads from here down match the handlers of ZxEventInterpreterAdapter, and the stub
   * gives each of them the same pass-through answer.
   */
  @Override
  public EventInterceptor interpret(EventJingleSessionInitiate eventJingleSessionInitiate) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventJingleSessionTerminate eventJingleSessionTerminate) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventJingleSessionNegotiation eventJingleSessionNegotiation) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventJingleSessionAccept eventJingleSessionAccept) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventJingleTransportInfo eventJingleTransportInfo) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Delayed messages get their own overload here, separate from the EventMessage one.
   */
  @Override
  public EventInterceptor interpret(DelayedEventMessage delayedEventMessage) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(ZxEventSoapSessionRegistered zxEventSoapSessionRegistered) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * An invitation from InviteToRoom targets the room address with the invitee as its resource, so
   * a room interceptor returned here would receive it; the stub lets it through.
   */
  @Override
  public EventInterceptor interpret(EventInviteToRoom eventInviteToRoom) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventRoomTopic eventRoomTopic) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * IQ error and IQ result events are passed on without being consumed.
   */
  @Override
  public EventInterceptor interpret(ZxEventIqError zxEventIqError) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(ZxEventIqResult zxEventIqResult) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(ZxEventRosterDelimiter zxEventRosterDelimiter) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  /**
   * Room creation and room destruction are not intercepted by default either.
   */
  @Override
  public EventInterceptor interpret(ZxCreateRoomEvent zxCreateRoomEvent) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(EventUserCapabilities eventUserCapabilities) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }

  @Override
  public EventInterceptor interpret(ZxDestroyRoomEvent zxDestroyRoomEvent) throws ChatException
  {
    return StubEventInterceptor.sInstance;
  }
}

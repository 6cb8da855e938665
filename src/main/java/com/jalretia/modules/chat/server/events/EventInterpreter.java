/*
 * Declares one interpret overload per event class, so a result of type T can be computed for an
 * event without instanceof checks. Each event's interpret(EventInterpreter) calls
 * interpreter.interpret(this), and Java picks the overload from the static type of this, which is
 * the event's own class. EventManager uses this with EventInterceptorFactory to get an interceptor
 * for each event. EventQueueFilterEvent uses it to get a Boolean.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Visits an event by its type: each event calls the overload for its own class, and an event this
 * interpreter has no overload for calls interpret(Event).
 */
public interface EventInterpreter<T>
{
  /**
   * Chosen when the argument's static type is Event itself. Both implementations shown return
   * their default value here.
   */
  T interpret(Event event) throws ChatException;

  T interpret(EventBootCompleted eventBootCompleted) throws ChatException;

  T interpret(EventStatusProbe eventStatusProbe) throws ChatException;

  T interpret(EventStatuses eventStatuses) throws ChatException;

  T interpret(EventStatusChanged eventStatusChanged) throws ChatException;

  T interpret(EventSoapSessionRegistered eventSoapSessionRegistered) throws ChatException;

  T interpret(EventNewClientVersion eventNewClientVersion) throws ChatException;

  T interpret(EventMessageSizeExceeded eventMessageSizeExceeded) throws ChatException;

  T interpret(EventMessageBack eventMessageBack) throws ChatException;

  T interpret(EventMessageAck eventMessageAck) throws ChatException;

  T interpret(EventMessage eventMessage) throws ChatException;

  T interpret(EventIsWriting eventIsWriting) throws ChatException;

  T interpret(EventGetRelationships eventGetRelationships) throws ChatException;

  T interpret(EventGetPrivacy eventGetPrivacy) throws ChatException;

  T interpret(EventFriendRenamed eventFriendRenamed) throws ChatException;

  T interpret(EventFriendBackRemove eventFriendBackRemove) throws ChatException;

  T interpret(EventFriendBackAdded eventFriendBackAdded) throws ChatException;

  T interpret(EventFriendBackAccepted eventFriendBackAccepted) throws ChatException;

  T interpret(EventFriendAddedForClient eventFriendAddedForClient) throws ChatException;

  T interpret(EventFriendAdded eventFriendAdded) throws ChatException;

  T interpret(EventFriendAccepted eventFriendAccepted) throws ChatException;

  T interpret(EventBindResult eventBindResult) throws ChatException;

  T interpret(FriendNotFoundEvent friendNotFoundEvent) throws ChatException;

  T interpret(FeatureNotImplementedEvent featureNotImplementedEvent) throws ChatException;

  T interpret(EventStreamStarted eventStreamStarted) throws ChatException;

  T interpret(EventIQAuthResult eventIQAuthResult) throws ChatException;

  T interpret(EventXmppSASLAuthentication eventXmppSASLAuthentication) throws ChatException;

  T interpret(EventXmppSessionFeatures eventXmppSessionFeatures) throws ChatException;

  T interpret(EventXmppRedirect eventXmppRedirect) throws ChatException;

  T interpret(EventXmppSessionEstablished eventXmppSessionEstablished) throws ChatException;

  T interpret(EventXmppPing eventXmppPing) throws ChatException;

  T interpret(EventDiscovery eventDiscovery) throws ChatException;

  T interpret(EventIQQuery eventIQQuery) throws ChatException;

  T interpret(EventMessageHistory eventMessageHistory) throws ChatException;

  T interpret(EventMessageHistoryLast eventMessageHistoryLast) throws ChatException;

  T interpret(EventSharedFile eventSharedFile) throws ChatException;

  /**
   * A new event class needs an overload here and then one in every concrete implementation, such
   * as EventInterpreterAdapter and EventQueueFilterEventImpl. Without it those classes no longer
   * compile. The new event also needs its own interpret method calling
   * interpreter.interpret(this), or it lands in interpret(Event).
   */
  T interpret(EventLastMessageInfo eventLastMessageInfo) throws ChatException;
}

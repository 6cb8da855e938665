/*
 * Implements every EventInterpreter overload by returning one value fixed at construction. A
 * subclass overrides only the events it cares about. For example, new
 * EventInterpreterAdapter<>(false), with interpret(EventMessage) overridden to return true,
 * answers true for messages and false for every other event. The class holds no state besides that
 * value, so its answers depend only on the event's class and on the overrides.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * Gives the same result for every event; subclasses override the overloads of the events they
 * handle.
 */
public class EventInterpreterAdapter<T> implements EventInterpreter<T>
{
  /**
   * Returned by every overload that a subclass does not override, including interpret(Event).
   */
  private final T mDefaultValue;

  /**
   * The value is stored as given, with no check. A null default makes every overload that is not
   * overridden return null, so callers must then handle null.
   */
  public EventInterpreterAdapter(T defaultValue)
  {
    mDefaultValue = defaultValue;
  }

  /**
   * Lets an override fall back to the shared answer for the cases it does not handle, instead of
   * repeating the value.
   */
  protected T getDefaultValue()
  {
    return mDefaultValue;
  }

  /**
   * The fallback for an argument whose static type is Event.
   */
  @Override
  public T interpret(Event event) throws ChatException
  {
    return mDefaultValue;
  }

  /**
   * Each overload returns the same stored reference. With a mutable T, every caller receives that
   * one object.
   */
  @Override
  public T interpret(EventBootCompleted eventBootCompleted) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventStatusProbe eventStatusProbe) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventStatuses eventStatuses) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventStatusChanged eventStatusChanged) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventSoapSessionRegistered eventSoapSessionRegistered) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventNewClientVersion eventNewClientVersion) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessageSizeExceeded eventMessageSizeExceeded) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessageBack eventMessageBack) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessageAck eventMessageAck) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessage eventMessage) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventIsWriting eventIsWriting) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventGetRelationships eventGetRelationships) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventGetPrivacy eventGetPrivacy) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendRenamed eventFriendRenamed) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendBackRemove eventFriendBackRemove) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendBackAdded eventFriendBackAdded) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendBackAccepted eventFriendBackAccepted) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendAddedForClient eventFriendAddedForClient) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendAdded eventFriendAdded) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventFriendAccepted eventFriendAccepted) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventBindResult eventBindResult) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(FriendNotFoundEvent friendNotFoundEvent) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(FeatureNotImplementedEvent featureNotImplementedEvent) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventStreamStarted eventStreamStarted) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventIQAuthResult eventIQAuthResult) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventXmppSASLAuthentication eventXmppSASLAuthentication) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventXmppSessionFeatures eventXmppSessionFeatures) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventXmppRedirect eventXmppRedirect) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventXmppSessionEstablished eventXmppSessionEstablished) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventXmppPing eventXmppPing) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventDiscovery eventDiscovery) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventIQQuery eventIQQuery) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessageHistory eventMessageHistory) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventMessageHistoryLast eventMessageHistoryLast) throws ChatException
  {
    return mDefaultValue;
  }

  @Override
  public T interpret(EventSharedFile eventSharedFile) throws ChatException
  {
    return mDefaultValue;
  }

  /**
   * The last overload. As a concrete class this adapter must implement each method
   * EventInterpreter declares, so it has to follow any change to that interface.
   */
  @Override
  public T interpret(EventLastMessageInfo eventLastMessageInfo) throws ChatException
  {
    return mDefaultValue;
  }
}

/*
 * Extends EventInterpreterAdapter with handlers for the events ZxEventInterpreter declares, and
 * each of them returns the adapter's default value. A subclass overrides only the event types it
 * cares about, and every other type, these included, yields the default without needing a method
 * of its own. Events reach these methods through their interpret(this) call, which picks the
 * overload by the event's class.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * EventInterpreterAdapter that also answers the events of ZxEventInterpreter with its default.
 */
public class ZxEventInterpreterAdapter<T> extends EventInterpreterAdapter<T> implements ZxEventInterpreter<T>
{
  /**
   * The value is given to EventInterpreterAdapter; the handlers below answer with getDefaultValue
   * from that class.
   */
  public ZxEventInterpreterAdapter(T defaultValue)
  {
    super(defaultValue);
  }

  /**
   * Jingle session events get the default here; a subclass that handles calls must override these
   * five.
   */
  @Override
  public T interpret(EventJingleSessionInitiate eventJingleSessionInitiate) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventJingleSessionTerminate eventJingleSessionTerminate) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventJingleSessionNegotiation eventJingleSessionNegotiation) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventJingleSessionAccept eventJingleSessionAccept) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventJingleTransportInfo eventJingleTransportInfo) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(DelayedEventMessage delayedEventMessage) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(ZxEventSoapSessionRegistered zxEventSoapSessionRegistered) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventInviteToRoom eventInviteToRoom) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventRoomTopic eventRoomTopic) throws ChatException
  {
    return getDefaultValue();
  }

  /**
   * IQ error and IQ result events likewise fall back to the default unless a subclass overrides
   * them.
   */
  @Override
  public T interpret(ZxEventIqError zxEventIqError) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(ZxEventIqResult zxEventIqResult) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(ZxEventRosterDelimiter zxEventRosterDelimiter) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(ZxCreateRoomEvent zxCreateRoomEvent) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(EventUserCapabilities eventUserCapabilities) throws ChatException
  {
    return getDefaultValue();
  }

  @Override
  public T interpret(ZxDestroyRoomEvent zxDestroyRoomEvent) throws ChatException
  {
    return getDefaultValue();
  }
}

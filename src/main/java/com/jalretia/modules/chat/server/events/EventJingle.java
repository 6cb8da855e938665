/*
 * Serves as the base for Jingle session events, storing the action, initiator, session id, sender
 * and a raw payload string. The four constructors all chain into the first one. The two without an
 * EventId draw a random id, and the two without a sid pass an empty string. Subclasses supply
 * createCopy so that an event can be re-addressed to another sender and target.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.xmpp.jingle.Action;

public abstract class EventJingle extends Event
{
  protected final Action         mAction;
  protected final String         mInitiator;
  protected final String         mSid;
  protected final SpecificAddress mSender;
  protected final String mJinglePayload;

  public EventJingle(
      EventId uuid,
      SpecificAddress senderAddress,
      Target target,
      Action action,
      String initiator,
      String sid,
      String jinglePayload )
  {
    super( uuid, senderAddress, target );
    mAction = action;
    // A null initiator or sid becomes an empty string, so getters and toString never yield null
    // for them. Action and payload are stored as given.
    mInitiator = initiator == null ? "" : initiator;
    mSid = sid == null ? "" : sid;
    mSender = senderAddress;
    mJinglePayload = jinglePayload;
  }

  public EventJingle(
      SpecificAddress sender,
      Target target,
      Action action,
      String initiator,
      String sid,
      String jinglePayload )
  {
      this(EventId.randomUUID(), sender, target, action, initiator, sid, jinglePayload);
  }

  public EventJingle(
      SpecificAddress sender,
      Target target,
      Action action,
      String initiator,
      String jinglePayload )
  {
    // Delegates to the six-argument overload, which supplies the empty sid before reaching the
    // main constructor.
    this(EventId.randomUUID(), sender, target, action, initiator, jinglePayload);
  }

  public EventJingle(
      EventId uuid,
      SpecificAddress sender,
      Target target,
      Action action,
      String initiator,
      String jinglePayload )
  {
    this( uuid, sender, target, action, initiator, "", jinglePayload );
  }

  public String getInitiator()
  {
    return mInitiator;
  }

  public String getSid()
  {
    return mSid;
  }

  public String getJinglePayload()
  {
    return mJinglePayload;
  }

  public Action getAction()
  {
    return mAction;
  }

  @Override
  public <T> T interpret( EventInterpreter<T> interpreter ) throws ChatException
  {
    if( interpreter instanceof ZxEventInterpreter )
    {
      return (T) ((ZxEventInterpreter)interpreter).interpret( this );
    }
    else
    {
      return interpreter.interpret( this );
    }
  }

  @Override
  public String toString()
  {
    // Builds JSON-like text in which action, initiator and sid are quoted but the payload is
    // inserted unquoted. The output therefore parses as JSON only when the payload is itself a
    // JSON value. A null action throws NullPointerException here.
    return new StringBuilder().append( "{\"action\":\"" ).append( mAction.toString() ).append( "\", \"initiator\":\"" ).append( mInitiator ).append( '"' ).append( ", \"sid\":\"" ).append( mSid ).append( '"' ).append( ", \"jingle_payload\":" ).append( mJinglePayload ).append( "}" ).toString();
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  /**
   * Each subclass returns its own type, built from getId() and the stored Jingle fields, with only
   * the sender and target replaced.
   */
  public abstract EventJingle createCopy(SpecificAddress senderAddress, Target target);
}

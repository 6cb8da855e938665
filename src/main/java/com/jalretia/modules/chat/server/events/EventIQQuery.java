/*
 * Carries a query that the server answers itself, with the query held as a plain string that the
 * interpreter reads through getQuery.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;

/**
 * An XMPP query of the given namespace the server answers itself.
 */
public class EventIQQuery extends Event
{
  private final SpecificAddress mSender;
  private final String mQuery;

  public EventIQQuery(EventId id, SpecificAddress sender, Target target, String query)
  {
    super(id, sender, target);
    mSender = sender;
    // Stored exactly as given, with no check: an empty or null query reaches the interpreter
    // unchanged.
    mQuery = query;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  public String getQuery()
  {
    return mQuery;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException
  {
    // Reaches the EventIQQuery overload, which EventQueueFilterEventImpl answers with false.
    return interpreter.interpret(this);
  }
}

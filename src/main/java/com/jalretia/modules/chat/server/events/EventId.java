/*
 * Wraps a string so that events, answers and acknowledgements can refer to one another. randomUUID
 * makes a new id, and fromString rebuilds one from text.
 */
package com.jalretia.modules.chat.server.events;

import java.util.UUID;

/**
 * The identity of an event, which answers and acknowledgements refer to.
 */
public class EventId
{
  private final String mId;

  private EventId(String id)
  {
    mId = id;
  }

  public static EventId randomUUID()
  {
    return new EventId(UUID.randomUUID().toString());
  }

  public static EventId fromString(String id)
  {
    return new EventId(id);
  }

  @Override
  public String toString()
  {
    return mId;
  }

  @Override
  public boolean equals(Object o)
  {
    // Equality and hashCode use only the string, so fromString(id.toString()) equals id.
    return o instanceof EventId && mId.equals(((EventId) o).mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }
}

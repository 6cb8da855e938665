package com.jalretia.modules.chat.server.session;

import java.util.UUID;

/**
 * The identity of a client session; a SOAP client names its session with it.
 */
public class SessionUUID
{
  private final String mId;

  private SessionUUID(String id)
  {
    mId = id;
  }

  public static SessionUUID randomUUID()
  {
    return new SessionUUID(UUID.randomUUID().toString());
  }

  public static SessionUUID fromString(String id)
  {
    return new SessionUUID(id);
  }

  @Override
  public String toString()
  {
    return mId;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof SessionUUID && mId.equals(((SessionUUID) o).mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }
}

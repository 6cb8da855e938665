package com.jalretia.modules.chat.server.status;

import com.jalretia.modules.chat.server.address.SpecificAddress;

/**
 * A user's presence.
 */
public interface Status
{
  enum StatusType
  {
    AVAILABLE,
    AWAY,
    BUSY,
    INVISIBLE,
    OFFLINE,
    UNREACHABLE,
    UNSUBSCRIBED
  }

  StatusType getType();

  String getText();

  /**
   * Whether the user is online but shows as offline.
   */
  boolean isInvisible();

  /**
   * The presence as the members of a room see it. A status that names a meeting shows as busy in
   * that meeting's room only, and as the plain status everywhere else.
   */
  Status onlyMeeting(SpecificAddress roomAddress);
}

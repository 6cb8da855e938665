/*
 * Meeting contract giving access to session metadata, a type name, per-account session removal and
 * session status, closable via AutoCloseable.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.jalretia.modules.chat.v3.server.MeetingSessionStatus;

import java.util.Collection;

public interface LegacyMeeting extends AutoCloseable
{
  @Deprecated
  MeetingMetadata getMeetingMetadata();

  String getMeetingTypeName();
  
  boolean removeSession( String accountIdString, String sessionId );
  
  Collection<MeetingSessionStatus> getSessionsStatus();
}

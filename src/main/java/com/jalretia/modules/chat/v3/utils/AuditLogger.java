package com.jalretia.modules.chat.v3.utils;

import com.google.inject.Singleton;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.events.RoomType;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Writes one line to the team audit log for every message stored: who sent what kind of message
 * to which conversation. The text of the message is not logged.
 */
@Singleton
public class AuditLogger
{
  public void log(ImMessage message, String conversationId)
  {
    ZELog.teamAudit.info(line(message, conversationId, "single"));
  }

  public void log(ImMessage message, String conversationId, RoomType roomType)
  {
    ZELog.teamAudit.info(line(message, conversationId, roomType.toTeam()));
  }

  private static String line(ImMessage message, String conversationId, String conversationType)
  {
    return "message=" + message.getId()
      + " type=" + message.getEventType()
      + " sender=" + message.getSender()
      + " conversation=" + conversationId
      + " conversation_type=" + conversationType
      + " date=" + message.getSentTimestamp();
  }
}

package com.jalretia.modules.chat.server.db.sql;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.v3.server.ImMessage;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The message history as the room service of the legacy chat reads it. Messages and read markers
 * live in the same tables as the current chat, so every call goes to the current statements; only
 * the read marker comes back as a left/right pair.
 */
public class ImMessageStatements
{
  private final com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements mImMessageStatements;

  @Inject
  public ImMessageStatements(com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements imMessageStatements)
  {
    mImMessageStatements = imMessageStatements;
  }

  public void insert(ImMessage message) throws SQLException
  {
    mImMessageStatements.insert(message);
  }

  public void upsertMessageRead(String reader, String destination, long timestamp, String messageId)
    throws SQLException
  {
    mImMessageStatements.upsertMessageRead(reader, destination, timestamp, messageId);
  }

  /**
   * Left is the time of the last read message, right its id; (0, "") when nothing was read.
   */
  public Pair<Long, String> getLastMessageRead(String reader, String destination) throws SQLException
  {
    org.openzal.zal.Pair<Long, String> read = mImMessageStatements.getLastMessageRead(reader, destination);
    return Pair.of(read.getFirst(), read.getSecond());
  }

  public List<ImMessage> query(
    String sender,
    String destination,
    Optional<Long> from,
    Optional<Long> to,
    Optional<Integer> limit
  ) throws SQLException
  {
    return mImMessageStatements.query(sender, destination, from, to, limit);
  }
}

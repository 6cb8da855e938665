/*
 * Builds a deferred operation that looks up the user's last-read mark for a conversation and
 * replays the archive from that point through QueryArchiveFactory. The session lookup and both
 * database reads happen only when the returned operation runs, not when create is called.
 */
package com.jalretia.modules.chat.server.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;

import java.sql.SQLException;

/**
 * Like QueryArchiveFactory, replaying only what came after what the user last read of the
 * conversation; without one sender, after what the user last read of its own one-to-one messages.
 */
public class QueryLastReadArchiveFactory
{
  private final QueryArchiveFactory mQueryArchiveFactory;
  private final ImMessageStatements mImMessageStatements;

  @Inject
  public QueryLastReadArchiveFactory(QueryArchiveFactory queryArchiveFactory, ImMessageStatements imMessageStatements)
  {
    mQueryArchiveFactory = queryArchiveFactory;
    mImMessageStatements = imMessageStatements;
  }

  public ChatOperation create(
    SessionUUID sessionId,
    Optional<SpecificAddress> with,
    Optional<Long> start,
    Optional<Long> end,
    Optional<String> afterMessageId,
    Optional<Integer> max
  )
  {
    return (sessionManager, userProvider) -> {
      Session session = QueryArchiveFactory.find(sessionManager, sessionId);
      long lastRead;
      try
      {
        // The conversation key is the sender without its resource, or the user's own address when
        // no sender is given; the first element of the returned value is taken as the mark.
        lastRead = mImMessageStatements.getLastMessageRead(
          session.getMainAddress().toString(),
          with.hasValue() ? with.get().withoutResource().toString() : session.getMainAddress().toString()
        ).getFirst();
      }
      catch( SQLException e )
      {
        throw new ChatDbException(e);
      }
      // The later of the mark and the requested start wins: a mark of 500 with a start of 300
      // gives 500, and with no start the mark is compared with 0.
      Optional<Long> from = Optional.of(Math.max(lastRead, start.optValue(0L)));
      return mQueryArchiveFactory.replay(sessionManager, sessionId, with, from, end, max);
    };
  }
}

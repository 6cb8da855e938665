/*
 * Reads a user's archived messages through ImMessageStatements and turns them into the events a
 * session is replayed. replay finds the session by id, queries the messages for its main address,
 * optionally narrowed by sender, time span and count, reverses their order, and wraps each in a
 * history event followed by one end marker. find is shared with QueryLastReadArchiveFactory, which
 * narrows the time span before calling replay.
 */
package com.jalretia.modules.chat.server.operations;

import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventId;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventMessageHistory;
import com.jalretia.modules.chat.server.events.EventMessageHistoryLast;
import com.jalretia.modules.chat.server.exceptions.ChatDbException;
import com.jalretia.modules.chat.server.exceptions.UnavailableResource;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.db.sql.ImMessageStatements;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replays to a session the messages its user received, oldest first, optionally only those of one
 * sender, within a time span, and at most so many; an end marker follows them.
 */
public class QueryArchiveFactory
{
  private final ImMessageStatements mImMessageStatements;

  @Inject
  public QueryArchiveFactory(ImMessageStatements imMessageStatements)
  {
    mImMessageStatements = imMessageStatements;
  }

  /**
   * A database failure surfaces as ChatDbException and an unknown session id as
   * UnavailableResource, both before any event is built.
   */
  List<Event> replay(
    SessionManager sessionManager,
    SessionUUID sessionId,
    Optional<SpecificAddress> with,
    Optional<Long> start,
    Optional<Long> end,
    Optional<Integer> max
  ) throws UnavailableResource, ChatDbException
  {
    Session session = find(sessionManager, sessionId);
    List<ImMessage> messages;
    try
    {
      // The sender is passed without its resource, so every client of that user matches; with no
      // sender an empty string goes in its place. The result is copied into an ArrayList so it can
      // be reversed in place.
      messages = new ArrayList<>(mImMessageStatements.query(
        with.hasValue() ? with.get().withoutResource().toString() : "",
        session.getMainAddress().toString(),
        start,
        end,
        max
      ));
    }
    catch( SQLException e )
    {
      throw new ChatDbException(e);
    }
    // Reverses the rows as the query returned them, which sets the order the history events go out
    // in.
    Collections.reverse(messages);
    Target target = new Target(session.getExposedAddress());
    List<Event> events = new ArrayList<>();
    // Holds the message of the latest loop pass, so the end marker carries the last message
    // replayed; with no messages it stays null.
    Event last = null;
    for( ImMessage message : messages )
    {
      last = new EventMessage(
        EventId.fromString(message.getId()),
        new SpecificAddress(message.getSender()),
        target,
        message.getText(),
        message.getSentTimestamp(),
        message.getTargetType()
      );
      // The archived message keeps its own id inside, while the wrapping history event gets a
      // fresh random id; both are addressed to the client's exposed address.
      events.add(new EventMessageHistory(EventId.randomUUID(), session.getMainAddress(), target, last));
    }
    events.add(new EventMessageHistoryLast(EventId.randomUUID(), session.getMainAddress(), target, last));
    return events;
  }

  /**
   * Scans the sessions of every user for the id, so the cost grows with all open sessions; throws
   * UnavailableResource when none matches.
   */
  static Session find(SessionManager sessionManager, SessionUUID sessionId) throws UnavailableResource
  {
    for( Session session : sessionManager.getAllSessions() )
    {
      if( session.getId().equals(sessionId) )
      {
        return session;
      }
    }
    throw new UnavailableResource("session " + sessionId);
  }
}

/*
 * Exercises ImMessageStatements against a private in-memory HSQLDB, which is started before each
 * test and stopped after it, so rows never carry over between tests. Messages go in through the
 * send helper. They are read back in one of two ways: with query, by direction and time bounds, or
 * as unread ids measured against a reader's marker set with upsertMessageRead.
 */
package com.jalretia.modules.chat.v3.server.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.db.ChatHsqlDbHandler;
import com.jalretia.modules.chat.server.events.EventType;
import com.jalretia.modules.chat.v3.server.ImMessage;
import com.jalretia.modules.chat.v3.server.events.TargetType;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImMessageStatementsTest
{
  private ChatHsqlDbHandler   mDbHandler;
  private ImMessageStatements mStatements;

  @BeforeEach
  void setUp() throws Exception
  {
    mDbHandler = new ChatHsqlDbHandler("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
    mDbHandler.start();
    mStatements = new ImMessageStatements(mDbHandler);
  }

  @AfterEach
  void tearDown()
  {
    mDbHandler.stop();
  }

  /**
   * Uses sent for both timestamps and fixed values for every other field, so rows differ only in
   * id, time and direction.
   */
  private void send(String id, long sent, String sender, String destination) throws Exception
  {
    mStatements.insert(new ImMessage(id, sent, sent, EventType.Message, TargetType.Chat, (short) 0,
      sender, destination, false, Optional.empty(), Optional.empty(), "text " + id, "", ""));
  }

  private static List<String> ids(List<ImMessage> messages)
  {
    return messages.stream().map(ImMessage::getId).collect(Collectors.toList());
  }

  @Test
  void queryReadsOneDirectionWithinExclusiveBoundsNewestFirst() throws Exception
  {
    send("a1", 100, "alice", "bob");
    send("a2", 200, "alice", "bob");
    send("a3", 300, "alice", "bob");
    // b1 runs from bob to alice, so it must never appear in an alice-to-bob query, even though its
    // time of 250 falls inside the bounds below.
    send("b1", 250, "bob", "alice");

    assertEquals(List.of("a3", "a2", "a1"), ids(mStatements.query("alice", "bob", Optional.empty(), Optional.empty(), Optional.empty())));
    // The bounds are exclusive: a1 at 100 and a3 at 300 drop out, which leaves only a2.
    assertEquals(List.of("a2"), ids(mStatements.query("alice", "bob", Optional.of(100L), Optional.of(300L), Optional.empty())));
    // A limit of 2 with MostRecentLast gives a1 then a2, the two oldest rows in ascending order.
    assertEquals(List.of("a1", "a2"), ids(mStatements.query("alice", "bob", Optional.empty(), Optional.empty(), Optional.of(2),
      Optional.empty(), Optional.empty(), Optional.empty(), Optional.of(ImMessageStatements.Sort.MostRecentLast))));
  }

  @Test
  void unreadMessagesAreThoseAfterTheReadersMarkerAndTheClear() throws Exception
  {
    send("a1", 100, "alice", "bob");
    send("a2", 200, "alice", "bob");
    send("a3", 300, "alice", "bob");
    // The reader bob has a read marker at time 200 on a2, so only a3 at 300 comes after it.
    mStatements.upsertMessageRead("bob", "alice", 200, "a2");

    assertEquals(List.of("a3"), mStatements.queryUnreadMessageIds("alice", "bob", true, 0L));
    // The last argument acts as a clear time: at 300, a3 is no longer after it either, so no
    // message is unread.
    assertEquals(List.of(), mStatements.queryUnreadMessageIds("alice", "bob", true, 300L));
  }
}

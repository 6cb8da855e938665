/*
 * Checks QueueMap with a concurrent poller and with an empty addAll. While another thread adds and
 * polls, a key's size must only ever read as 0 or 1, and an empty addAll must leave nothing behind
 * to poll or count.
 */
package com.jalretia.lib;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueueMapTest
{
  @Test
  void aKeysSizeIsReadWhileAnotherThreadPollsItsLastElement() throws Exception
  {
    QueueMap<String, Integer> queueMap = new QueueMap<>();
    AtomicBoolean stop = new AtomicBoolean();
    // Adds one element and polls it right away, so the key's size only moves between 0 and 1.
    Thread poller = new Thread(() -> {
      while (!stop.get())
      {
        queueMap.add("account", 1);
        queueMap.pollElement();
      }
    });
    poller.start();
    try
    {
      // Two million reads give the race many chances to show; any size other than 0 or 1, or an
      // exception, fails the test.
      for (int i = 0; i < 2_000_000; i++)
      {
        int size = queueMap.size("account");
        assertTrue(size == 0 || size == 1);
      }
    }
    finally
    {
      stop.set(true);
      poller.join();
    }
  }

  @Test
  void anEmptyAddAllLeavesThePollsAndTheCountAsTheyWere()
  {
    QueueMap<String, Integer> queueMap = new QueueMap<>();
    queueMap.addAll("empty", List.of());
    queueMap.add("account", 1);
    // The first poll returns account's 1 and the map is then empty, so the empty addAll added
    // nothing.
    assertEquals(1, queueMap.pollElement());
    assertTrue(queueMap.isEmpty());
  }
}

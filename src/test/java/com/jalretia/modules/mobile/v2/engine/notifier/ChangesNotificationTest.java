/*
 * Exercises two notifier pieces keyed by the same ObserverKey. ChangesCollector keeps reported
 * item ids only for the folders a key tracks and hands them out once. ChangesPublisher gives each
 * register a Waiter: a publish makes await return true, and a later register for the same key
 * makes the earlier Waiter's await return false.
 */
package com.jalretia.modules.mobile.v2.engine.notifier;

import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChangesNotificationTest
{
  private final ObserverKey mKey = new ObserverKey("account-1", new DeviceId("device-1"));

  @Test
  void onlyChangesOfWatchedFoldersAreKeptUntilTaken()
  {
    ChangesCollector collector = new ChangesCollector();
    collector.track(mKey, Arrays.asList(new ItemId(2), new ItemId(10)));

    // Only 10 is among the tracked ids 2 and 10, so 7 must be dropped.
    collector.reportChanges(mKey, Arrays.asList(new ItemId(10), new ItemId(7)));

    assertEquals(Collections.singletonList(new ItemId(10)), collector.takeReportedChanges(mKey));
    // Taking drains what was kept, so a second take for the same key finds nothing.
    assertTrue(collector.takeReportedChanges(mKey).isEmpty());
  }

  @Test
  void aPublishedChangeWakesTheWaitAndANewWaitAbortsTheOld() throws Exception
  {
    ChangesPublisher publisher = new ChangesPublisher();
    ChangesPublisher.Waiter first = publisher.register(mKey);
    publisher.publish(mKey);
    assertTrue(first.await(5000));

    ChangesPublisher.Waiter second = publisher.register(mKey);
    // The second register makes the first waiter return false, even with a five-second timeout.
    assertFalse(first.await(5000));
    // The publish made before this register still counts for the new waiter, which returns true
    // within 10 ms.
    assertTrue(second.await(10));
    assertFalse(second.isAborted());
  }
}

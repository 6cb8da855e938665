/*
 * Checks two things run through ActivityManager. finish on a ConsumerQueue returns only after
 * every element has passed through the consumer, even when one of them throws. An activity added
 * with the current log context sees the caller's account name on its own thread.
 */
package com.jalretia.lib.activities;

import com.tordara.jalretia.lib.log.CurrentZeLogContext;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsumerQueueTest
{
  @Test
  void finishReturnsOnceEveryElementIsConsumedEvenAfterAFailure() throws Exception
  {
    ActivityManager activityManager = new ActivityManager();
    Set<Integer> consumed = ConcurrentHashMap.newKeySet();
    // Element 3 throws, so only 19 of the elements 0 to 19 reach the set.
    ConsumerQueue<Integer> queue = activityManager.createNewConsumerQueue(element -> {
      if (element == 3)
      {
        throw new IllegalStateException("element 3 fails");
      }
      consumed.add(element);
    }, 3, 2, "test");

    for (int i = 0; i < 20; i++)
    {
      queue.add(i);
    }
    // finish blocks until the queue is drained, so the size check below needs no waiting.
    queue.finish();

    assertEquals(19, consumed.size());
    // The queue must still pass its integrity check after one element failed.
    assertTrue(queue.checkIntegrity());
    activityManager.stop();
  }

  @Test
  void activityRunsInAChildOfTheCallersLogContext() throws Exception
  {
    ActivityManager activityManager = new ActivityManager();
    AtomicReference<String> account = new AtomicReference<>();
    CountDownLatch done = new CountDownLatch(1);
    CurrentZeLogContext.begin().setAccountName("caller@example.test").freeze();
    try
    {
      // The log context is captured when the activity is added, so the activity reads the account
      // name even though end() may run before it starts.
      activityManager.addActivityWithCurrentLogContext(() -> {
        account.set(CurrentZeLogContext.current().getAccountName());
        done.countDown();
      }, "test");
    }
    finally
    {
      CurrentZeLogContext.end();
    }

    // The wait for the activity thread is bounded to ten seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertEquals("caller@example.test", account.get());
    activityManager.stop();
  }
}

/*
 * Tests the day-limited state selector on metadata states built from containers. The limit is the
 * given number of days counted back from NOW. A state still open at the limit, or starting after
 * it, is kept, and a deletion before the limit leaves the object without any state.
 */
package com.jalretia.modules.backup.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class PurgeDaysSelectorTest
{
  private static final long DAY = 24L * 60L * 60L * 1000L;
  /**
   * NOW is day 100 in milliseconds, so NOW - 20 * DAY is still well above zero.
   */
  private static final long NOW = 100L * DAY;

  /**
   * A null end leaves END_DATE out, which is how these tests mark a state still open. IS_DELETED
   * is written only when true.
   */
  private static MetadataState state(long start, Long end, boolean deleted)
  {
    Container container = new ContainerImpl();
    container.putLong(MetadataState.START_DATE, start);
    if (end != null)
    {
      container.putLong(MetadataState.END_DATE, end);
    }
    if (deleted)
    {
      container.putBoolean(MetadataState.IS_DELETED, true);
    }
    return new MetadataStateImpl(container);
  }

  @Test
  void keepsTheStatesCurrentAtTheLimitOnly() throws Exception
  {
    MetadataState old = state(NOW - 20 * DAY, NOW - 10 * DAY, false);
    MetadataState recent = state(NOW - 10 * DAY, NOW - DAY, false);
    MetadataState current = state(NOW - DAY, null, false);

    // With 5 days the limit is NOW - 5 * DAY. old ended at NOW - 10 * DAY, before the limit, and
    // is dropped. recent spans the limit and current starts after it.
    List<MetadataState> kept = new PurgeDaysSelector(5, NOW).getStates(Arrays.asList(old, recent, current));

    assertEquals(Arrays.asList(recent, current), kept);
  }

  @Test
  void anObjectDeletedBeforeTheLimitKeepsNothing() throws Exception
  {
    List<MetadataState> states = Arrays.asList(
      state(NOW - 20 * DAY, NOW - 10 * DAY, false),
      state(NOW - 10 * DAY, null, true)
    );

    assertFalse(new PurgeDaysSelector(5, NOW).hasState(states));
    // A limit of 0 days still returns both states, the deleted one included.
    assertEquals(2, new PurgeDaysSelector(0, NOW).getStates(states).size());
  }
}

/*
 * Wraps one purge's statistics container. Both getters return that same container, not a copy.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

/**
 * What the last purge of a store removed.
 */
public class PurgeStatistics
{
  private final Container mStatistics;

  public PurgeStatistics()
  {
    this(new ContainerImpl());
  }

  public PurgeStatistics(Container statistics)
  {
    mStatistics = statistics;
  }

  public Container getStatistics()
  {
    return mStatistics;
  }

  public Container getContainer()
  {
    return mStatistics;
  }
}

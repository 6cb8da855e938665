/*
 * Adds one to the checked-item count of the coherency-check statistics for each element visited,
 * whatever its type.
 */
package com.jalretia.modules.backup.operations.visitors;

import com.jalretia.lib.visitors.AbstractVisitor;
import com.jalretia.modules.backup.v2.CoherencyCheckStatistics;

/**
 * Counts the items visited in the statistics.
 */
public class CountItemsVisitor<T> extends AbstractVisitor<T>
{
  private final CoherencyCheckStatistics mStatistics;

  public CountItemsVisitor(CoherencyCheckStatistics statistics)
  {
    mStatistics = statistics;
  }

  @Override
  protected void _visit(T item)
  {
    mStatistics.incrementCheckedItems();
  }
}

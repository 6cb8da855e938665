package com.jalretia.modules.drive.accessor;

import java.util.Comparator;

/**
 * The orders a listing or a search can be sorted by. The two directions of one column share a
 * priority, so a sorted set built with PriorityComparator keeps only the first of them added.
 */
public enum SortBy
{
  deletedAsc(0),
  nodeTypeAsc(1),
  luceneScoreDesc(2),
  dateDesc(3),
  dateAsc(3),
  sizeDesc(4),
  sizeAsc(4),
  ownerDesc(5),
  ownerAsc(5),
  lastEditorDesc(6),
  lastEditorAsc(6),
  nameDesc(7),
  nameAsc(7),
  nodeIdAsc(8);

  private final int mPriority;

  SortBy(int priority)
  {
    mPriority = priority;
  }

  /**
   * Orders by priority, lowest first: node id always comes last, so it breaks every tie.
   */
  public static class PriorityComparator implements Comparator<SortBy>
  {
    @Override
    public int compare(SortBy first, SortBy second)
    {
      return Integer.compare(first.mPriority, second.mPriority);
    }
  }
}

package com.jalretia.lib.operations;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The groups of one operation. Two sets are equal when they hold the same groups, whatever the
 * order they were given in.
 */
public class OperationGroupSet
{
  private final Set<OperationGroup> mGroups;

  public OperationGroupSet(OperationGroup... groups)
  {
    mGroups = EnumSet.noneOf(OperationGroup.class);
    Collections.addAll(mGroups, groups);
  }

  public boolean contains(OperationGroup group)
  {
    return mGroups.contains(group);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof OperationGroupSet))
    {
      return false;
    }
    return mGroups.equals(((OperationGroupSet) o).mGroups);
  }

  @Override
  public int hashCode()
  {
    return mGroups.hashCode();
  }

  @Override
  public String toString()
  {
    return mGroups.toString();
  }
}

/*
 * Stores the revision number given at construction and returns it unchanged from getRevision for
 * every subclass.
 */
package com.jalretia.modules.powerstore;

public abstract class AbsItemData implements ItemData
{
  protected final int mRevision;

  AbsItemData(int revision)
  {
    this.mRevision = revision;
  }

  @Override
  public int getRevision()
  {
    return mRevision;
  }
}

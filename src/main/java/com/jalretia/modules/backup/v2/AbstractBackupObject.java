/*
 * Holds an object's id, its metadata and the date selector it was read with, and answers the
 * deletion questions from the states that selector picks out of the metadata.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import java.util.List;

/**
 * Shared part of BackupItemImpl and BackupAccountImpl: the metadata plus the date selector the
 * object was read with.
 */
abstract class AbstractBackupObject implements BackupObject
{
  private final BackupItemId mId;
  private final Metadata     mMetadata;
  private final DateSelector mDateSelector;

  AbstractBackupObject(BackupItemId id, Metadata metadata, DateSelector dateSelector)
  {
    mId = id;
    mMetadata = metadata;
    mDateSelector = dateSelector;
  }

  @Override
  public BackupItemId getId()
  {
    return mId;
  }

  @Override
  public Metadata getMetadata()
  {
    return mMetadata;
  }

  public boolean isDeletedMostRecentInSelectedState() throws UnableToFindStateInDateError
  {
    // Only the last selected state counts, so an object whose last selected state is not deleted
    // reads as not deleted. No selected state at all is an error rather than false.
    List<MetadataState> states = mMetadata.get(mDateSelector);
    if (states.isEmpty())
    {
      throw new UnableToFindStateInDateError(String.valueOf(mDateSelector));
    }
    return states.get(states.size() - 1).isDeleted();
  }

  @Override
  public boolean isDeleted()
  {
    try
    {
      // hasStateOn is checked first, so an object with no state on the selected dates returns
      // false without throwing; the catch also maps any throw to false.
      return mMetadata.hasStateOn(mDateSelector) && isDeletedMostRecentInSelectedState();
    }
    catch (UnableToFindStateInDateError e)
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "{" + mId + "}";
  }
}
